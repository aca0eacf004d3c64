/*
 * Display hardware backed by the native mit_serial library, probed over a serial device. doProbe
 * fills the probe parameters and stores the instance ID that native code returns; doGet and doPost
 * then pass that ID to native calls that fill a fresh result Bundle.
 */
package com.norrelio.driver.mit;

import android.os.Bundle;
import android.util.Log;

import com.norrelio.driver.BaseDriverService;
import com.norrelio.driver.BaseHardware;
import com.norrelio.driver.Constants;
import com.norrelio.driver.amlogic.AmlogicDisplay;

public final class MitSerialDisplay extends BaseHardware {
    private static final String TAG = "MitSerialDisplay";
    
    static {
        Log.d(TAG, "Loading libraries...");
        // Runs once when the class loads, before any native method below can be called.
        System.loadLibrary("mit_serial");
    }
    
    /**
     * Static, so every instance shares the ID from the latest probe; zero means the probe found no
     * instance.
     */
    private static int mInstanceId = 0;
    
    public MitSerialDisplay(final BaseDriverService aDriverService) {
        super(aDriverService, Constants.TYPE_DISPLAY);
    }

    @Override
    protected final boolean doProbe(final Bundle aParams, final int[] aPreferredHardwareId) {
        // Reports a preferred hardware ID of 0 through the one-element array.
        aPreferredHardwareId[0] = 0;
        aParams.putString("type", "serial");
        aParams.putString("device", "/dev/ttyS1");
        mInstanceId = nativeProbe(aParams);
        Log.d(TAG, "doProbe: mInstanceId = " + mInstanceId);
        final boolean ret = (mInstanceId != 0);
        if (ret) {
            // Disable Android HDMI CEC methods
            AmlogicDisplay.setHdmiCecMethodsEnabled(false);
        }
        return ret;
    }

    @Override
    protected final Bundle doGet() {
        final Bundle ret = new Bundle();
        nativeGet(mInstanceId, ret);
        return ret;
    }

    @Override
    protected final Bundle doPost(final Bundle aData) {
        final Bundle ret = new Bundle();
        nativePost(mInstanceId, aData, ret);
        return ret;
    }
    
    private native int nativeProbe(final Bundle aParams);
    private native int nativeGet(final int aInstanceId, final Bundle out_aResult);
    private native int nativePost(final int aInstanceId, final Bundle aData, final Bundle out_aResult);
}
