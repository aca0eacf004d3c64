/*
 * Proxy for one hardware instance inside a driver service. It first sends an attach message naming
 * its own Messenger as replyTo, so the driver's results and detach notices arrive at this object's
 * handler. Queries wait in an insertion-ordered set; the head finishes by result, send failure or
 * an 8-second timeout, and then the next one is sent. A detach notice removes the agent from its
 * HardwareAgentSet.
 */
package com.norrelio.driverManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.collect.Sets;
import com.norrelio.driver.Constants;

import java.util.Set;

public final class HardwareAgent {
    /**
     * Messages whose type or ID differ from this agent's are ignored by the methods it calls.
     */
    private static final class IncommingHandler extends Handler {
        private HardwareAgent mHardwareAgent;

        private IncommingHandler(final HardwareAgent aHardwareAgent) {
            super();
            mHardwareAgent = aHardwareAgent;
        }

        @Override
        public final void handleMessage(final Message aMsg) {
            switch (aMsg.what) {
            case Constants.MSG_DETACH_HARDWARE:
                mHardwareAgent.handleMsgDetachHardware(aMsg.arg1, aMsg.arg2);
                break;

            case Constants.MSG_QUERY_RESULT:
                mHardwareAgent.handleMsgQueryResult(aMsg.arg1, aMsg.arg2,
                        aMsg.getData());
                break;

            default:
                super.handleMessage(aMsg);
                break;
            }
        }
    }

    /**
     * An inner class, so each request reaches the agent's queue, handler and messenger.
     */
    private abstract class QueuedRequest extends BaseRequest<Bundle> {
        abstract void onRequest();
    }

    private final HardwareAgentSet mHardwareAgentSet;
    private final int mHardwareId;
    private final Messenger mHardwareMessenger;
    private final IncommingHandler mHandler;
    private final Messenger mHardwareAgentMessenger;
    private final Set<QueuedRequest> mQueuedRequests;
    /**
     * Counts results still owed for requests that timed out, so they can be dropped when they
     * arrive.
     */
    private int mLateResults;

    public HardwareAgent(final HardwareAgentSet aHardwareAgentSet,
            final int aHardwareId, final Messenger aHardwareMessenger) {
        super();

        mHandler = new IncommingHandler(this);
        mHardwareAgentMessenger = new Messenger(mHandler);
        mQueuedRequests = Sets.newLinkedHashSet();

        mHardwareAgentSet = aHardwareAgentSet;
        mHardwareId = aHardwareId;
        mHardwareMessenger = aHardwareMessenger;
    }

    final int getHardwareId() {
        return mHardwareId;
    }

    /**
     * Returns false when the message can't be delivered; the caller then does not keep the agent.
     */
    final boolean sendMsgAttachHardware() {
        final int hardwareType = mHardwareAgentSet.getHardwareType();
        final Message msg = Message
                .obtain(null, Constants.MSG_ATTACH_HARDWARE,
                        hardwareType, mHardwareId);
        msg.replyTo = mHardwareAgentMessenger;
        try {
            mHardwareMessenger.send(msg);
        } catch (final RemoteException aE) {
            Log.e(ManagerConstants.LOG_TAG,
                    "Exception occurs while sending MSG_ATTACH_HARDWARE("
                            + hardwareType + ", " + mHardwareId
                            + ") to driver service", aE);
            return false;
        }
        return true;
    }

    private void handleMsgDetachHardware(final int aHardwareType,
            final int aHardwareId) {
        if ((aHardwareType == mHardwareAgentSet.getHardwareType())
                && (aHardwareId == mHardwareId)) {
            mHardwareAgentSet.detachHardware(this);
        }
    }

    private void handleMsgQueryResult(final int aHardwareType,
            final int aHardwareId, final Bundle aData) {
        // A result is matched to the oldest queued request, which is the only one sent; results of
        // requests that timed out come first, in order, and are dropped.
        if ((aHardwareType == mHardwareAgentSet.getHardwareType())
                && (aHardwareId == mHardwareId)) {
            // Example: A times out and B is sent with the count at 1; A's answer then arrives and
            // only lowers the count to 0, and the answer after it completes B.
            if (mLateResults > 0) {
                --mLateResults;
            } else if (!mQueuedRequests.isEmpty()) {
                mQueuedRequests.iterator().next().setReady(aData);
            }
        }
    }

    /**
     * aData is the query payload and is null for a get; the caller's request is completed by
     * onReady or failed by a send error.
     */
    final void query(final QueryRequest aQueryRequest, final Bundle aData) {
        final Message msg = Message.obtain(null,
                Constants.MSG_QUERY,
                mHardwareAgentSet.getHardwareType(), mHardwareId);
        msg.setData(aData);
        msg.replyTo = mHardwareAgentMessenger;
        final QueuedRequest req = new QueuedRequest() {
            private void next() {
                // Sends the next request only if this one was still queued and others are waiting.
                if (mQueuedRequests.remove(this) && !mQueuedRequests.isEmpty()) {
                    mQueuedRequests.iterator().next().onRequest();
                }
            }

            @Override
            final void onRequest() {
                try {
                    mHardwareMessenger.send(msg);
                    // The timeout is armed only after a successful send, so time spent queued
                    // isn't counted against it.
                    super.setTimeout(mHandler, 8000);
                } catch (final RemoteException aE) {
                    // A send failure is passed to the caller at once and the queue moves on
                    // without waiting.
                    aQueryRequest.throwException(aE);
                    next();
                }
            }

            @Override
            protected final void onReady(final Bundle aData) {
                aQueryRequest.setReady(aData);
                next();
            }

            @Override
            protected final void onTimeout() {
                // Ignore the timeout, but clear this request; its result may still come.
                ++mLateResults;
                next();
            }

        };

        // Sends at once only when the queue was empty; otherwise next() sends it later.
        mQueuedRequests.add(req);
        if (mQueuedRequests.size() == 1) {
            req.onRequest();
        }
    }
}
