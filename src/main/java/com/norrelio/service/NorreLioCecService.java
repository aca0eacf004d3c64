/*
 * Sends CEC power commands that follow the device's display state. A broadcast receiver and a
 * startup check turn display changes into on or off messages on mHandler. handleMessage records
 * the state and schedules a CecTask on a fresh Timer, 2000 ms later for on and 100 ms later for
 * off, cancelling any task still pending. The CecService callback re-queues the on message when a
 * connection is reported while the display is on. The state, the Timer and the CecService instance
 * are static, so every instance of the service shares them.
 */
package com.norrelio.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Display;

import com.norrelio.driver.libcec.CecService;

import java.util.Timer;
import java.util.TimerTask;

public class NorreLioCecService extends Service implements Handler.Callback{
    private static final String TAG = "NorreLioCecService";
    private static final boolean DEBUG  = false;

    private static CecService mCecService = null;

    private static final String DEVICE_CEC0 = "/dev/cec0";
    private static final String ACTION_DISPLAY_STATE_CHANGE = "android.hardware.display.action.GLOBAL_DISPLAY_STATE_CHANGE";

    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_OFF = 1;
    private static final int STATE_ON = 2;

    /**
     * Message codes reuse the state values, so a message's what equals the state it sets.
     */
    private static final int MSG_DISPLAY_OFF = STATE_OFF;
    private static final int MSG_DISPLAY_ON = STATE_ON;

    private Handler mHandler = null;
    private BroadcastReceiver mReceiver;

    /**
     * Starts as STATE_UNKNOWN, so the first syncScreenStatus always finds a difference and posts a
     * message.
     */
    private static int mDisplayState = STATE_UNKNOWN;
    private static Timer mTimer = null;

    class CecTask extends TimerTask {
        private final CecService mCecService;
        private final String mScreenAction;
        public CecTask(CecService cecService, String screenAction) {
            this.mCecService = cecService;
            this.mScreenAction = screenAction;
        }

        public void run() {
            // The property is read each time a task fires, on the Timer's thread, so a change
            // applies from the next display change without a restart. An unset property counts as
            // true, and any other value suppresses the command.
            String propCecEnabled = SystemProperties.get("persist.sys.display.cecEnabled", "true");
            if ("true".equals(propCecEnabled)) {
                mCecService.setPower(mScreenAction, false);
            }
        }
    }

    public NorreLioCecService() {
        // Each construction replaces the static CecService and resets the state to unknown.
        mCecService = new CecService(DEVICE_CEC0);
        mDisplayState = STATE_UNKNOWN;

        // Handler(this) delivers messages to handleMessage on the looper of the constructing
        // thread.
        mHandler = new Handler(this);

        mCecService.registerNotifyCallback(new NorreLioCecService.ICecConnectedCallback() {
            @Override
            public void cecConnectedCallback(boolean isConnected){
                // A connection report while the display is on queues a fresh on command; in the
                // off or unknown state nothing is sent.
                if (isConnected && mDisplayState == STATE_ON) {
                    mHandler.obtainMessage(MSG_DISPLAY_ON).sendToTarget();
                }
                Log.i(TAG, "cecConnectedCallback: " + isConnected);
            }
        });

    }

    private String formatMsg(int what) {
        String str = "unknown message";
        switch (what) {
            case MSG_DISPLAY_OFF:
                str = "display off";
                break;

            case MSG_DISPLAY_ON:
                str = "display on";
                break;

            default:
                str = "unknown message";
                break;
        }
        return str;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.i(TAG, "msg = " + formatMsg(msg.what) + "(" + msg.what + ")");

        if (msg.what == MSG_DISPLAY_ON || msg.what == MSG_DISPLAY_OFF) {
            // Cancelling the old Timer drops a task that has not fired yet, so quick on-off-on
            // changes send only the last command. A cancelled Timer cannot schedule again, which
            // is why a new one is made each time.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }

            mTimer = new Timer();

            if (msg.what == MSG_DISPLAY_ON) {
                mDisplayState = STATE_ON;
                mTimer.schedule(new CecTask(mCecService, "on"), 2000);
            }
            else if (msg.what == MSG_DISPLAY_OFF) {
                mDisplayState = STATE_OFF;
                mTimer.schedule(new CecTask(mCecService, "standby"), 100);
            }
        }
        else {
            Log.e(TAG, "unknown state: " + msg.what);
        }
        return true;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Service onCreate");
        super.onCreate();
        startMonitorDispalyState();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        stopMonitorDispalyState();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind");
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Service onUnbind");
        return true;
    }

    public interface ICecConnectedCallback {
        public void cecConnectedCallback(boolean isConnected);
    }

    /**
     * Syncs once before registering, so the current state is sent even if no broadcast ever
     * arrives.
     */
    private void startMonitorDispalyState() {
        Log.i(TAG, "startMonitorDispalyState");
        syncScreenStatus();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DISPLAY_STATE_CHANGE);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A missing state extra is read as Display.STATE_ON; any other state value is
                    // only logged.
                    int state = intent.getIntExtra("state", Display.STATE_ON);

                    if (state == Display.STATE_ON) {
                        mHandler.obtainMessage(MSG_DISPLAY_ON).sendToTarget();
                    }
                    else if (state == Display.STATE_OFF) {
                        mHandler.obtainMessage(MSG_DISPLAY_OFF).sendToTarget();
                    }
                    else{
                        Log.e(TAG, "unknown state: " + state);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);
    }

    private void stopMonitorDispalyState() {
        Log.i(TAG, "stopMonitorDispalyState");
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered; it is caught and logged.
            unregisterReceiver(mReceiver);
        }
        catch(Exception e){
            Log.e(TAG, "receiver not exist");
        }
    }

    private void syncScreenStatus() {
        int systemDisplayState = isInteractive() ? STATE_ON : STATE_OFF;

        if (mDisplayState != systemDisplayState) {
            if (systemDisplayState == STATE_ON) {
                mHandler.obtainMessage(MSG_DISPLAY_ON).sendToTarget();
            }
            else if (systemDisplayState == STATE_OFF){
                mHandler.obtainMessage(MSG_DISPLAY_OFF).sendToTarget();
            }
        }
    }

    /**
     * Falls back to true when the power service cannot be read, so a failure counts as display on.
     */
    private boolean isInteractive() {
        boolean interactive = true;

        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            interactive = powerManager.isScreenOn();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return interactive;
    }
}
