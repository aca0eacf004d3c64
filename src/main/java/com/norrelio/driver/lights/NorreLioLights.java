/*
 * Light hardware object registered as TYPE_LIGHT that passes every request to the shared
 * LightService, keyed by the ID given at construction. Probing always succeeds. Reads fill a fresh
 * Bundle through the native get, and posts pass the caller's Bundle through and return whatever
 * native code wrote back. The native int status is discarded, so callers see only the Bundle
 * contents.
 */
package com.norrelio.driver.lights;

import android.os.Bundle;
import android.util.Log;

import com.norrelio.driver.BaseDriverService;
import com.norrelio.driver.BaseHardware;
import com.norrelio.driver.Constants;
import com.norrelio.driver.liblights.LightService;

final public class NorreLioLights extends BaseHardware {
	private final static String TAG = "NorreLioLights";
	private static boolean gHdmiCecMethodsEnabled = true;

	private final int mHardwareId;
	private LightService mLightService = null;

	public NorreLioLights(BaseDriverService aDriverService, int aHardwareId) {
		super(aDriverService, Constants.TYPE_LIGHT);
		mHardwareId = aHardwareId;

		mLightService = LightService.CreateInstance();
	}

	@Override
	final protected boolean doProbe(Bundle aOptions, int[] aPreferredHardwareId) {
		// Always accepts and leaves aPreferredHardwareId unchanged, whereas RockchipDisplay writes
		// its own ID into slot 0.
		return true;
	}

	@Override
	final protected Bundle doGet() {
		Log.i(TAG, "NorreLioLights doGet!!!");

		Bundle retBundle = new Bundle();
		mLightService.get(mHardwareId, retBundle);
		return retBundle;
	}

	final protected Bundle doGet(int aHardwareId) {
		Bundle retBundle = new Bundle();
		mLightService.get(aHardwareId, retBundle);
		return retBundle;
	}

	@Override
	final protected Bundle doPost(Bundle aData) {
		Bundle retBundle = new Bundle();
		// The caller's Bundle is forwarded as input, and the reply Bundle starts empty, so it
		// holds only what native code adds.
		mLightService.post(mHardwareId, aData, retBundle);
		return retBundle;
	}

	/**
	 * Affects only this object's light ID.
	 */
	final public void setInteractiveState(boolean isOn) {
		mLightService.setInteractiveState(mHardwareId, isOn);
	}

	private void logVerbose(String logMessage) {
		Log.v(TAG, logMessage);
	}

	private void logInfo(String logMessage) {
		Log.i(TAG, logMessage);
	}

	private void logError(String logMessage) {
		Log.e(TAG, logMessage);
	}
}
