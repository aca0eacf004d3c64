/*
 * One-shot request that leaves its waiting state exactly once, to ready, exception or timeout, and
 * calls the matching hook; any later call is ignored. The timeout runs on a Handler, and becoming
 * ready or failing first cancels it.
 */
package com.norrelio.driverManager;

import android.os.Handler;

public abstract class BaseRequest<T> {
    private static enum EState {
        WAITING, READY, EXCEPTION, TIMEOUT
    }
    
    private EState mState = EState.WAITING;    
    private Handler mHandler = null;
    private final Runnable mTimeoutCallback;
    
    public BaseRequest() {
        super();
        mTimeoutCallback = new Runnable() {
            @Override
            public final void run() {
                // A timeout that fires after the request has already finished does nothing.
                if (mState == EState.WAITING) {
                    mState = EState.TIMEOUT;
                    onTimeout();
                }
            }
        };
    }
    
    /**
     * aHandler must be non-null, and its thread is the one that runs onTimeout. Returns this so
     * construction and arming can be chained.
     */
    public final BaseRequest<T> setTimeout(final Handler aHandler, final long aTimeoutInMillis) {
        mHandler = aHandler;
        mHandler.postDelayed(mTimeoutCallback, aTimeoutInMillis);
        return this;
    }
    
    /**
     * Cancels the pending timeout so it can't fire after the result has been delivered.
     */
    public final void setReady(final T aData) {
        if (mState == EState.WAITING) {
            mState = EState.READY;
            if (mHandler != null) {
                mHandler.removeCallbacks(mTimeoutCallback);
            }
            onReady(aData);
        }
    }
    
    public final void throwException(final Throwable aT) {
        if (mState == EState.WAITING) {
            mState = EState.EXCEPTION;
            if (mHandler != null) {
                mHandler.removeCallbacks(mTimeoutCallback);
            }
            onThrowException(aT);
        }
    }
    
    protected void onReady(final T aData) {
    }
    
    protected void onThrowException(final Throwable aT) {
    }
    
    protected void onTimeout() {
    }
    
    public final boolean isWaiting() {
        return (mState == EState.WAITING);
    }

}
