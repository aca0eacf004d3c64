/*
 * Driver-side base for one hardware device that talks to a registrar and a hardware agent through
 * Messengers. The driver service calls registerToRegistrar, which probes with doProbe and sends a
 * registration whose replies come back to this object's messenger. Attach and detach messages then
 * move it between states and record the assigned id and the agent messenger. While it is attached,
 * queries are passed to a private looper thread where doGet or doPost runs, and the result Bundle
 * goes back to the agent as MSG_QUERY_RESULT. Calling uninit drops incoming messages, stops that
 * thread and calls doUninit.
 */
package com.norrelio.driver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class BaseHardware
{
    private static final class IncommingHandler extends Handler
    {

        private BaseHardware mHardware;

        private IncommingHandler(BaseHardware aHardware)
        {
            mHardware = aHardware;
        }

        @Override
        public final void handleMessage(Message aMsg)
        {
            // After uninit the hardware is unhooked and its messages are dropped.
            if(mHardware == null)
                return;

            switch(aMsg.what)
            {

                case Constants.MSG_QUERY: // data present means post, else get
                    final Bundle data = aMsg.getData();

                    // A message with a non-empty Bundle is a post; an absent or empty Bundle is a
                    // get, so a post carrying empty data is handled as a get.
                    if(data == null || data.isEmpty())
                        mHardware.handleMsgQueryGet(aMsg.arg1, aMsg.arg2);
                    else
                        mHardware.handleMsgQueryPost(aMsg.arg1, aMsg.arg2,
                            data);
                    break;

                case Constants.MSG_ATTACH_HARDWARE:
                    mHardware.handleMsgAttachHardware(aMsg.arg1, aMsg.arg2,
                        aMsg.replyTo);
                    break;

                case Constants.MSG_DETACH_HARDWARE:
                    mHardware.handleMsgDetachHardware(aMsg.arg1, aMsg.arg2);
                    break;

                default:
                    super.handleMessage(aMsg);
                    break;
            }
        }
    }

    /**
     * INIT until the first attach, ATTACHED while queries are served, DETACHED after a matching
     * detach, and UNINIT as the final state.
     */
    private static enum EState
    {
        INIT, ATTACHED, DETACHED, UNINIT
    }

    /**
     * Uses the looper of the thread running the constructor, so the object must be built on a
     * looper thread such as the main thread, and all messages are handled there.
     */
    private final IncommingHandler      mIncommingHandler    = new IncommingHandler(
                                                                 this);
    private final Messenger             mHardwareMessenger   = new Messenger(
                                                                 mIncommingHandler);

    private final BaseDriverService     mDriverService;
    private final int                   mHardwareType;

    private EState                      mState               = EState.INIT;
    /**
     * Bound to the worker thread's looper and set before the constructor returns.
     */
    private Handler                     mQueryHandler        = null;

    /**
     * Stays 0 until an attach supplies the id that later detach and query messages must match.
     */
    private int                         mHardwareId          = 0;
    private Messenger                   mHardwareAgentMessenger = null;

    protected BaseHardware(BaseDriverService aDriverService, int aHardwareType)
    {
        mDriverService   = aDriverService;
        mHardwareType    = aHardwareType;

        // One-element array used as both flag and monitor, so the constructor blocks until the
        // worker has created mQueryHandler; without this wait a query or uninit could find it
        // still null.
        final boolean[] ready = new boolean[] { false };
        final Runnable  r     = new Runnable()
                              {
                                  @Override
                                  public void run()
                                  {
                                      Looper.prepare();

                                      mQueryHandler = new Handler();

                                      synchronized(ready)
                                      {
                                          ready[0] = true;
                                          ready.notifyAll();
                                      }

                                      // Runs until uninit quits this looper.
                                      Looper.loop();
                                  }
                              };
        new Thread(r).start();

        synchronized(ready)
        {
            while(!ready[0])
                try
                {
                    // Interrupts are ignored and the wait goes on, so the constructor returns only
                    // once the worker is ready.
                    ready.wait();
                }
                catch(InterruptedException aE)
                {
                    // Nothing.
                }
        }
    }

    protected final Context getContext()
    {
        return mDriverService;
    }

    /**
     * BaseDriverService checks this for every hardware before reporting that init is complete.
     */
    public final boolean isAttached()
    {
        return mState == EState.ATTACHED;
    }

    /**
     * Registers only when doProbe returns true. doProbe may overwrite element 0 with a preferred
     * id; otherwise HARDWARE_ID_AUTO is sent. Replies come back to this hardware's messenger.
     */
    public final void registerToRegistrar(Bundle aOptions,
            Messenger aRegistrarMessenger)
    {
        final int[] preferredHardwareId = new int[] { Constants.HARDWARE_ID_AUTO };
        if(doProbe(aOptions, preferredHardwareId))
        {
            Message msg = Message.obtain(null,
                Constants.MSG_REGISTER_HARDWARE, mHardwareType,
                preferredHardwareId[0]);
            msg.replyTo = mHardwareMessenger;

            try
            {
                aRegistrarMessenger.send(msg);

                mDriverService.logI(
                    "Register hardware " + mHardwareType + ":" +
                    preferredHardwareId[0]);
            }
            catch(RemoteException aE)
            {
                mDriverService.logE(
                    "Failed to send MSG_REGISTER_HARDWARE to the registrar",
                    aE);
            }
        }
    }

    public final void uninit()
    {
        // A repeated call returns here, so teardown runs only once.
        if(mState == EState.UNINIT)
            return;

        mState              = EState.UNINIT;

        // Cleared first, so the handler drops every message from now on.
        mIncommingHandler.mHardware = null;
        // Quitting discards queued queries that have not started; one already running finishes and
        // still tries to reply.
        mQueryHandler.getLooper().quit();

        doUninit();
    }

    protected abstract boolean doProbe(Bundle aOptions, int[] aPreferredHardwareId);

    protected void doUninit()
    {

    }

    protected void doAttach(int aHardwareId)
    {
    }

    protected void doDetach()
    {
    }

    protected abstract Bundle doGet();

    protected abstract Bundle doPost(Bundle aData);

    private void replyQueryResult(Bundle aResult)
    {
        // arg1 and arg2 carry the type and attached id, so the agent can match the result to its
        // query.
        Message msg = Message.obtain(null,
            Constants.MSG_QUERY_RESULT, mHardwareType, mHardwareId);
        msg.setData(aResult);

        // A detach on the main thread may have dropped the agent meanwhile; the result then goes
        // nowhere.
        final Messenger agentMessenger = mHardwareAgentMessenger;
        if(agentMessenger == null)
            return;

        try
        {
            agentMessenger.send(msg);
        }
        catch(RemoteException aE)
        {
            mDriverService.logE(
                "Failed to send MSG_QUERY_RESULT to the hardware agent", aE);
        }
    }

    private void handleMsgAttachHardware(
        int aHardwareType,
        int aHardwareId,
        Messenger aHardwareAgentMessenger)
    {
        // Only the type is checked; any id is accepted and recorded. A repeated attach replaces
        // the id and agent.
        if(mState == EState.UNINIT || aHardwareType != mHardwareType)
            return;

        mDriverService.logI(
            "Hardware " + mHardwareType + ":" + aHardwareId + " is attached");

        mState                  = EState.ATTACHED;

        mHardwareId             = aHardwareId;
        mHardwareAgentMessenger = aHardwareAgentMessenger;

        doAttach(aHardwareId);
        // Called after the state is ATTACHED, so this hardware counts as attached when the service
        // checks.
        mDriverService.onHardwareAttached();
    }

    private void handleMsgDetachHardware(int aHardwareType, int aHardwareId)
    {
        // Needs both type and id to match the recorded ones; a detach for another id is ignored.
        if(mState == EState.UNINIT || aHardwareType != mHardwareType ||
            aHardwareId != mHardwareId)
            return;

        doDetach();

        // The agent reference is cleared after doDetach, so no further result is sent to it.
        mHardwareAgentMessenger = null;
        mState                  = EState.DETACHED;

        mDriverService.logI(
            "Hardware " + mHardwareType + ":" + aHardwareId + " is detached");
    }

    private void handleMsgQueryGet(int aHardwareType, int aHardwareId)
    {
        // Queries with a different type or id, or any query while not attached, are dropped with
        // no reply.
        if(aHardwareType != mHardwareType || aHardwareId != mHardwareId ||
            mState != EState.ATTACHED)
            return;

        // doGet runs on the worker thread and not on the handler's thread; because there is one
        // worker looper, queries run one at a time in the order they arrived.
        mQueryHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    replyQueryResult(doGet());
                }
            });
    }

    private void handleMsgQueryPost(
        int aHardwareType,
        int aHardwareId,
        final Bundle aData)
    {
        if(aHardwareType != mHardwareType || aHardwareId != mHardwareId ||
            mState != EState.ATTACHED)
            return;

        mQueryHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // aData is captured here, and doPost reads it later on the worker thread.
                    replyQueryResult(doPost(aData));
                }
            });
    }
}
