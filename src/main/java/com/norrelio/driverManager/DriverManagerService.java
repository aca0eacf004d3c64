/*
 * Bound service that serves hardware queries from clients over a Messenger. Driver services are
 * bound through InitTransaction objects, initialised one at a time in binding order; until none is
 * left uncompleted, client requests wait in a pending list, each with its own 10-second timeout.
 * Once ready, each request is routed to the HardwareAgentSet for its hardware type, and a reply
 * carrying the type in arg1 goes to the sender's replyTo; on an unknown type, a failure or a
 * timeout the reply is sent without data.
 */
package com.norrelio.driverManager;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norrelio.driver.Constants;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DriverManagerService extends Service {
    private static final String TAG = ManagerConstants.LOG_TAG;

    /**
     * Dispatches client messages by what; for queries arg1 is the hardware type and arg2 the
     * hardware ID, and replies go to replyTo.
     */
    private static final class IncommingHandler extends Handler {
        private DriverManagerService mService;

        private IncommingHandler(final DriverManagerService aService) {
            super();
            mService = aService;
        }

        @Override
        public final void handleMessage(final Message aMsg) {
            switch (aMsg.what) {
            case ManagerConstants.MSG_INIT:
                mService.handleMsgInit();
                break;

            case ManagerConstants.MSG_BIND_DRIVER:
                mService.handleMsgBindDriver(aMsg.getData());
                break;

            case ManagerConstants.MSG_LIST_IDS_BY_TYPE:
                mService.handleMsgListIdsByType(aMsg.arg1, aMsg.replyTo);
                break;

            case ManagerConstants.MSG_QUERY_GET:
                mService.handleMsgQueryGet(aMsg.arg1, aMsg.arg2, aMsg.replyTo);
                break;

            case ManagerConstants.MSG_QUERY_POST:
                mService.handleMsgQueryPost(aMsg.arg1, aMsg.arg2,
                        aMsg.getData(), aMsg.replyTo);
                break;

            default:
                super.handleMessage(aMsg);
                break;
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the service; client messages and all request timeouts run on that thread.
     */
    private final IncommingHandler mHandler = new IncommingHandler(this);
    private final Messenger mManagerMessenger = new Messenger(mHandler);
    /**
     * Holds [package, class] lists, whose equality is by content, so binding the same driver twice
     * is ignored.
     */
    private final Set<Object> mDriverServices = Sets.newHashSet();
    /**
     * Insertion-ordered; the first element is the transaction whose init is running, the rest
     * wait.
     */
    private final Set<InitTransaction> mUncompletedInitTransactions = Sets
            .newLinkedHashSet();
    /**
     * Requests that arrived before all init transactions completed; released together by
     * onInitComplete.
     */
    private final List<BaseRequest<Object>> mPendingRequests = Lists
            .newArrayList();
    /**
     * Hardware types 1 (display), 2 (light) and 3 (RS232) are known; any other type is answered
     * with an empty reply.
     */
    private final Map<Integer, HardwareAgentSet> mHardwareAgentSets = ImmutableMap
            .<Integer, HardwareAgentSet> builder()
            .put(Constants.TYPE_DISPLAY,
                    new HardwareAgentSet(Constants.TYPE_DISPLAY))
            .put(Constants.TYPE_LIGHT, new HardwareAgentSet(Constants.TYPE_LIGHT))
            .put(Constants.TYPE_RS232, new HardwareAgentSet(Constants.TYPE_RS232)).build();

    public DriverManagerService() {
        super();
    }

    /**
     * A failed send is only logged; the client gets nothing further.
     */
    private static void replyMessage(final Messenger aReplyTo,
            final Message aReplyMsg) {
        try {
            aReplyTo.send(aReplyMsg);
        } catch (final RemoteException aE) {
            Log.wtf(TAG, "Failed to reply message "
                    + Integer.toHexString(aReplyMsg.what), aE);
        }
    }

    @Override
    public final IBinder onBind(final Intent aIntent) {
        return mManagerMessenger.getBinder();
    }

    /**
     * Registrations are accepted only from a transaction still in progress and for a known
     * hardware type.
     */
    final void registerHardware(final InitTransaction aInitTransaction,
            final int aHardwareType, final int aPreferredHardwareId,
            final Messenger aHardwareMessenger) {
        if (mUncompletedInitTransactions.contains(aInitTransaction)) {
            final HardwareAgentSet hardwareAgentSet = mHardwareAgentSets
                    .get(aHardwareType);
            if (hardwareAgentSet == null) {
                Log.e(TAG, "Invalid hardware type " + aHardwareType
                        + " for hardware registration");
                return;
            }
            hardwareAgentSet.registerHardware(aPreferredHardwareId,
                    aHardwareMessenger);
        }
    }

    /**
     * Ignored for a transaction already removed. Example: drivers A and B are bound together; A's
     * init runs first while B waits; A completes, so B's doInit starts; B completes, the set is
     * empty and every pending request is released.
     */
    final void onInitComplete(final InitTransaction aInitTransaction) {
        if (mUncompletedInitTransactions.remove(aInitTransaction)) {
            if (isReadyToService()) {
                for (final BaseRequest<Object> req : mPendingRequests) {
                    req.setReady(null);
                }
                mPendingRequests.clear();
            } else {
                mUncompletedInitTransactions.iterator().next().doInit();
            }
        }
    }

    private boolean isReadyToService() {
        return mUncompletedInitTransactions.isEmpty();
    }

    /**
     * Checks for an empty set before adding, so init starts at once only when no other transaction
     * is running; otherwise onInitComplete starts it later.
     */
    private void bindDriver(final String aDriverPackage,
            final String aDriverClass, final Bundle aOptions) {
        if (mDriverServices.add(Arrays.asList(aDriverPackage, aDriverClass))) {
            final InitTransaction t = new InitTransaction(this, aDriverPackage,
                    aDriverClass, aOptions);
            if (mUncompletedInitTransactions.isEmpty()) {
                t.doInit();
            }
            mUncompletedInitTransactions.add(t);
        }
    }

    private void handleMsgInit() {
        Log.i(TAG, "Start initializing drivers");
        // Binds a fixed default driver; a repeated MSG_INIT adds nothing because the pair is
        // already recorded.
        bindDriver("com.norrelio.driver",
                "com.norrelio.driver.amlogic.AmlogicDriverService", null);
    }

    private void handleMsgBindDriver(final Bundle aData) {
        // A missing or empty package or class name makes the message a no-op; options may be
        // absent and are then passed as null.
        final String driverPackage = aData.getString("driverPackage", "");
        if (!driverPackage.equals("")) {
            final String driverClass = aData.getString("driverClass", "");
            if (!driverClass.equals("")) {
                bindDriver(driverPackage, driverClass,
                        aData.getBundle("options"));
            }
        }
    }

    /**
     * Completes the request at once when ready, otherwise parks it until init completes.
     */
    private void prepareRequest(final BaseRequest<Object> aReq) {
        if (isReadyToService()) {
            aReq.setReady(null);
        } else {
            mPendingRequests.add(aReq);
        }
    }

    /**
     * Wraps a client reply in a QueryRequest for the hardware type and ID in aReplyMsg's arg1 and
     * arg2; only a ready result sets data, while an exception or timeout replies with the message
     * as it is.
     */
    private QueryRequest newQueryRequest(final Messenger aReplyTo,
            final Message aReplyMsg) {
        final QueryRequest req = new QueryRequest(aReplyMsg.arg1,
                aReplyMsg.arg2) {
            @Override
            public final void onReady(final Bundle aData) {
                aReplyMsg.setData(aData);
                replyMessage(aReplyTo, aReplyMsg);
            }

            @Override
            public final void onThrowException(final Throwable aT) {
                Log.wtf(TAG, "Exception occurs while querying hardware "
                        + aReplyMsg.arg1 + ":" + aReplyMsg.arg2, aT);
                replyMessage(aReplyTo, aReplyMsg);
            }

            @Override
            protected final void onTimeout() {
                Log.wtf(TAG, "Timeout occurs while querying hardware "
                        + aReplyMsg.arg1 + ":" + aReplyMsg.arg2);
                replyMessage(aReplyTo, aReplyMsg);
            }
        };
        // This 10-second limit covers the whole hardware query, including time spent queued in a
        // HardwareAgent, whose own per-send limit is 8 seconds.
        req.setTimeout(mHandler, 10000);
        return req;
    }

    private void handleMsgListIdsByType(final int aHardwareType,
            final Messenger aReplyTo) {
        // arg2 is unused here and set to 0.
        final Message replyMsg = Message.obtain(null,
                ManagerConstants.MSG_LIST_IDS_BY_TYPE_REPLY,
                aHardwareType, 0);
        final HardwareAgentSet hardwareAgentSet = mHardwareAgentSets
                .get(aHardwareType);
        if (hardwareAgentSet == null) {
            Log.e(TAG, "Invalid hardware type " + aHardwareType
                    + " for handling MSG_LIST_IDS_BY_TYPE");
            replyMessage(aReplyTo, replyMsg);
            return;
        }
        // The timeout is armed before prepareRequest, so if service is already ready setReady
        // cancels it straight away; if it fires first, a later release from onInitComplete finds
        // the request no longer waiting and sends no second reply.
        prepareRequest(new BaseRequest<Object>() {
            @Override
            protected final void onReady(final Object aData) {
                final Bundle data = new Bundle();
                // IDs are read when the request completes, so drivers registered during init are
                // included, sorted ascending.
                data.putIntArray("ids",
                        hardwareAgentSet.getRegisteredHardwareIds());
                replyMsg.setData(data);
                replyMessage(aReplyTo, replyMsg);
            }

            @Override
            protected final void onTimeout() {
                Log.wtf(TAG,
                        "Timeout occurs while waiting for ready to service");
                replyMessage(aReplyTo, replyMsg);
            }
        }.setTimeout(mHandler, 10000));
    }

    private void handleMsgQueryGet(final int aHardwareType,
            final int aHardwareId, final Messenger aReplyTo) {
        final Message replyMsg = Message
                .obtain(null, ManagerConstants.MSG_QUERY_GET_REPLY,
                        aHardwareType, aHardwareId);
        final HardwareAgentSet hardwareAgentSet = mHardwareAgentSets
                .get(aHardwareType);
        if (hardwareAgentSet == null) {
            Log.e(TAG, "Invalid hardware type " + aHardwareType
                    + " for handling MSG_QUERY_GET");
            replyMessage(aReplyTo, replyMsg);
            return;
        }
        prepareRequest(new BaseRequest<Object>() {
            @Override
            protected final void onReady(final Object aData) {
                // A second timed request is created here, so one client message can wait up to 10
                // seconds for init and another 10 for the hardware.
                hardwareAgentSet.queryGet(newQueryRequest(aReplyTo, replyMsg));
            }

            @Override
            protected final void onTimeout() {
                Log.wtf(TAG,
                        "Timeout occurs while waiting for ready to service");
                replyMessage(aReplyTo, replyMsg);
            }
        }.setTimeout(mHandler, 10000));
    }

    private void handleMsgQueryPost(final int aHardwareType,
            final int aHardwareId, final Bundle aParams,
            final Messenger aReplyTo) {
        final Message replyMsg = Message
                .obtain(null, ManagerConstants.MSG_QUERY_POST_REPLY,
                        aHardwareType, aHardwareId);
        final HardwareAgentSet hardwareAgentSet = mHardwareAgentSets
                .get(aHardwareType);
        if (hardwareAgentSet == null) {
            Log.e(TAG, "Invalid hardware type " + aHardwareType
                    + " for handling MSG_QUERY_POST");
            replyMessage(aReplyTo, replyMsg);
            return;
        }
        prepareRequest(new BaseRequest<Object>() {
            @Override
            protected final void onReady(final Object aData) {
                // aParams are forwarded to every agent registered under the requested ID.
                hardwareAgentSet.queryPost(
                        newQueryRequest(aReplyTo, replyMsg), aParams);
            }

            @Override
            protected final void onTimeout() {
                Log.wtf(TAG,
                        "Timeout occurs while waiting for ready to service");
                replyMessage(aReplyTo, replyMsg);
            }
        }.setTimeout(mHandler, 10000));
    }
}
