/*
 * Gate that queues items until setFlag(true) and then passes them on. Both methods hold the
 * instance lock while calling the listener, so a listener that blocks also blocks add and setFlag.
 */
package com.cyrenex.android.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds added items until the condition becomes true, then hands each, in the order added, to the
 * listener. Once true, an added item is handed on at once.
 */
public class ConditionsTrueDo<T> {

    public interface ConditionsTrueListener<T> {
        void getParam(T t);
    }

    private ConditionsTrueListener<T> mListener;
    private List<T> mPending = new ArrayList<T>();
    private boolean mFlag;

    public ConditionsTrueDo(ConditionsTrueListener<T> listener) {
        mListener = listener;
    }

    public synchronized void add(T t) {
        if (mFlag) {
            mListener.getParam(t);
        } else {
            mPending.add(t);
        }
    }

    /**
     * Setting false again drops nothing, but later adds queue until the next true.
     */
    public synchronized void setFlag(boolean flag) {
        mFlag = flag;
        if (mFlag) {
            for (T t : mPending) {
                mListener.getParam(t);
            }
            mPending.clear();
        }
    }
}
