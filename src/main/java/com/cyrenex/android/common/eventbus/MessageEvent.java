/*
 * Immutable event value. The shorter constructors chain to the full one and leave the message and
 * extra null; nothing but the getters reads the three fields.
 */
package com.cyrenex.android.common.eventbus;

/**
 * One event on PopEventBus: a type code from EventTypeConstants, an optional message and an
 * optional extra object.
 */
public class MessageEvent {
    private int mType;
    private String mMessage;
    private Object mExtra;

    public MessageEvent(int type) {
        this(type, null);
    }

    public MessageEvent(int type, String message) {
        this(type, message, null);
    }

    /**
     * extra is kept by reference, so a listener sees later changes made to that object.
     */
    public MessageEvent(int type, String message, Object extra) {
        mType = type;
        mMessage = message;
        mExtra = extra;
    }

    public int getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    public Object getExtra() {
        return mExtra;
    }
}
