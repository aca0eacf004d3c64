/*
 * An Android bound service that holds a list of hardware objects and runs the driver side of an
 * init handshake with a registrar over Messengers. The registrar binds, then sends MSG_INIT
 * carrying options and its reply Messenger, and each hardware is asked to probe and register. Each
 * hardware calls back when it is attached, and MSG_INIT_COMPLETE is sent once every listed
 * hardware is attached, after which the registrar reference is dropped. Destroying the service
 * unhooks the handler and uninitializes every hardware.
 */
package com.norrelio.driver;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.collect.Lists;

import java.util.List;

public abstract class BaseDriverService extends Service
{

    /**
     * Reaches the service only through a field that onDestroy clears, so the handler does not keep
     * a destroyed service reachable.
     */
    private static final class IncommingHandler extends Handler
    {

        private BaseDriverService mDriverService;

        private IncommingHandler(BaseDriverService aDriverService)
        {

            mDriverService = aDriverService;
        }

        @Override
        public final void handleMessage(Message aMsg)
        {
            switch(aMsg.what)
            {
                case Constants.MSG_INIT: // init driver request from the registrar
                    mDriverService.handleMsgInit(aMsg.getData(), aMsg.replyTo);
                    break;
                default:
                    super.handleMessage(aMsg);
                    break;
            }
        }
    }

    /**
     * START until the first MSG_INIT, IN_INIT_TRANSACTION while waiting for attaches, and
     * INIT_DONE after completion has been reported.
     */
    private static enum EState
    {
        START, IN_INIT_TRANSACTION, INIT_DONE
    }

    private final IncommingHandler   mIncommingHandler  = new IncommingHandler(this);
    private final Messenger          mDriverMessenger   = new Messenger(mIncommingHandler);

    private final List<BaseHardware> mHardwares         = Lists.newArrayList();
    private final String             mLogTag;

    private EState                   mState             = EState.START;
    private Messenger                mRegistrarMessenger = null;

    protected BaseDriverService(String aLogTag, BaseHardware... aHardwares)
    {
        mLogTag = aLogTag;
    }

    /**
     * Hardware must be added before MSG_INIT arrives: only objects in the list at that moment are
     * probed, counted for completion and uninitialized on destroy.
     */
    protected final void addHardware(BaseHardware aHardware)
    {
        mHardwares.add(aHardware);
    }

    @Override
    public final IBinder onBind(Intent aIntent)
    {
        return mDriverMessenger.getBinder();
    }

    @Override
    public final void onDestroy()
    {
        // Unhooked before the hardware is torn down.
        mIncommingHandler.mDriverService = null;

        for(BaseHardware hw : mHardwares)
            hw.uninit();

        super.onDestroy();
    }

    public final void logE(String aMsg, Throwable aT)
    {
        Log.e(mLogTag, aMsg, aT);
    }

    public final void logI(String aMsg)
    {
        Log.i(mLogTag, aMsg);
    }

    private void handleMsgInit(Bundle aOptions, Messenger aRegistrarMessenger)
    {
        // A later MSG_INIT restarts the transaction even after INIT_DONE and asks every hardware
        // to probe and register again.
        mState                   = EState.IN_INIT_TRANSACTION;
        mRegistrarMessenger      = aRegistrarMessenger;

        logI("Start driver initialization transaction");

        for(BaseHardware hw : mHardwares)
            hw.registerToRegistrar(aOptions, mRegistrarMessenger);
    }

    /**
     * Called by each hardware once it is attached. With two hardwares, the first attach returns at
     * the loop because the second is not yet attached, and the second attach sends the completion
     * message.
     */
    final void onHardwareAttached()
    {
        if(mState != EState.IN_INIT_TRANSACTION)
            return;

        for(BaseHardware hw : mHardwares)
            if(!hw.isAttached())
                return;

        try
        {
            mRegistrarMessenger.send(Message.obtain(null,
                Constants.MSG_INIT_COMPLETE));

            logI("Driver initialization transaction is completed");
        }
        catch(RemoteException aE)
        {
            logE("Failed to send MSG_INIT_COMPLETE to the registrar", aE);
        }

        // Cleared, and the state set to INIT_DONE, even if the send failed, so a failed completion
        // is not retried.
        mRegistrarMessenger = null;

        mState              = EState.INIT_DONE;
    }
}
