/*
 * Runs the handshake that brings one driver service up: doInit binds to the driver's service, and
 * onServiceConnected sends it MSG_INIT carrying the bind options plus a reply messenger. The
 * driver answers on that messenger, handled on mHandler, with any number of MSG_REGISTER_HARDWARE
 * messages, each forwarded to DriverManagerService.registerHardware, and then MSG_INIT_COMPLETE.
 * Bind failure, a send error, a disconnect, completion or the 10-second timeout each end with
 * onInitComplete(this). Checks of isWaiting keep late callbacks from acting on a finished
 * transaction.
 */
package com.norrelio.driverManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norrelio.driver.Constants;

public final class InitTransaction extends BaseRequest<Object> implements ServiceConnection {
    private static final String TAG = ManagerConstants.LOG_TAG;

    /**
     * Dispatches the driver's replies: for hardware registration arg1 is the hardware type, arg2
     * the preferred id and replyTo the hardware's own messenger.
     */
    private static final class IncommingHandler extends Handler {
        private InitTransaction mInitTransaction;

        private IncommingHandler(InitTransaction aInitTransaction) {
            mInitTransaction = aInitTransaction;
        }

        @Override
        public final void handleMessage(Message aMsg) {
            // Set to null by handleMsgInitComplete, so from then on every message is ignored.
            if (mInitTransaction == null) {
                return;
            }
            switch (aMsg.what) {
            case Constants.MSG_REGISTER_HARDWARE:
                mInitTransaction.handleMsgRegisterHardware(aMsg.arg1, aMsg.arg2, aMsg.replyTo);
                break;
            case Constants.MSG_INIT_COMPLETE:
                mInitTransaction.handleMsgInitComplete();
                break;
            default:
                super.handleMessage(aMsg);
            }
        }
    }

    private final DriverManagerService mDriverManagerService;
    private final Intent mBindIntent;
    private final Bundle mBindOptions;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs this transaction, and so do the timeout and the bind-failure callback.
     */
    private final IncommingHandler mHandler = new IncommingHandler(this);
    /**
     * Sent as replyTo with MSG_INIT; it is how the driver reaches mHandler.
     */
    private final Messenger mRegistrarMessenger = new Messenger(mHandler);
    private final String mDriverStr;

    public InitTransaction(DriverManagerService aDriverManagerService,
                           String aDriverPackage,
                           String aDriverClass,
                           Bundle aBindOptions) {
        mDriverManagerService = aDriverManagerService;
        // The action plus an explicit package and class target exactly one driver service;
        // mDriverStr is only used in log text.
        mBindIntent = new Intent("com.norrelio.adapi.android.action.startDriverService");
        mBindIntent.setClassName(aDriverPackage, aDriverClass);
        mBindOptions = aBindOptions;
        mDriverStr = aDriverPackage + "/" + aDriverClass;
    }

    final void doInit() {
        // BIND_AUTO_CREATE starts the service if needed; the timeout of 10000 ms bounds the whole
        // handshake, not just the bind.
        if (mDriverManagerService.bindService(mBindIntent, this, Context.BIND_AUTO_CREATE)) {
            Log.i(TAG, "Start initializing " + mDriverStr);
            setTimeout(mHandler, 10000L);
        } else {
            // Posted rather than run directly, so onInitComplete is delivered after doInit has
            // returned to its caller.
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Log.e(TAG, "Faild to bind to " + mDriverStr);
                    InitTransaction.this.setReady(null);
                    mDriverManagerService.onInitComplete(InitTransaction.this);
                }
            });
        }
    }

    @Override
    public final void onServiceConnected(ComponentName aName, IBinder aService) {
        // Ignores a connection that arrives after the transaction has already ended, for example
        // after a timeout.
        if (isWaiting()) {
            Messenger driverMessenger = new Messenger(aService);
            Message msg = Message.obtain(null, Constants.MSG_INIT);
            // The bind options reach the driver as the message's data bundle.
            msg.setData(mBindOptions);
            msg.replyTo = mRegistrarMessenger;
            try {
                driverMessenger.send(msg);
            } catch (RemoteException aE) {
                Log.e(TAG, "Exception occurs while sending MSG_INIT to " + mDriverStr, aE);
                setReady(null);
                mDriverManagerService.onInitComplete(this);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName aName) {
        Log.wtf(TAG, "Faild to bind to " + mDriverStr);
        // A disconnect before MSG_INIT_COMPLETE ends the transaction with a null result.
        if (isWaiting()) {
            Log.e(TAG, "Driver service " + mDriverStr + " is disconnected");
            setReady(null);
            mDriverManagerService.onInitComplete(this);
        }
    }

    @Override
    protected final void onTimeout() {
        Log.e(TAG, "Timout occurs while initializing driver " + mDriverStr);
        mDriverManagerService.onInitComplete(this);
    }

    private void handleMsgRegisterHardware(final int aHardwareType,
                                           final int aPreferredHardwareId,
                                           Messenger aHardwareMessenger) {
        // Runs once for each registration message received before completion; messages after
        // completion never get here.
        if (isWaiting()) {
            Log.i(TAG, "Registering hardware " + mDriverStr + ":" + aHardwareType + ":" + aPreferredHardwareId);
            mDriverManagerService.registerHardware(InitTransaction.this,
                                                   aHardwareType,
                                                   aPreferredHardwareId,
                                                   aHardwareMessenger);
        }
    }

    private void handleMsgInitComplete() {
        if (isWaiting()) {
            Log.i(TAG, "Driver " + mDriverStr + " initialization complete");
            // Unhooks the handler from this transaction; it drops any message arriving later on
            // the same messenger.
            mHandler.mInitTransaction = null;
            setReady(null);
            mDriverManagerService.onInitComplete(this);
        }
    }
}
