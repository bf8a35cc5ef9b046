/*
 * Callback for one request; a caller gets either the answer body or the exception that ended it.
 */
package com.cyrenex.android.net;

/**
 * Receives the outcome of one request: the answer or the failure.
 */
public interface FeedbackCallback<T> {

    void feedbackBody(T body);

    void failed(Exception e);
}
