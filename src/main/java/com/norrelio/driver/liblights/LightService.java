/*
 * Single shared wrapper over the native lights_service library. CreateInstance builds the instance
 * on its first call, and the private constructor opens the native service. Each public method
 * forwards a light ID and Bundles to its native counterpart, which fills the caller's output
 * Bundle and returns an int straight from native code.
 */
package com.norrelio.driver.liblights;

import android.os.Bundle;

public final class LightService {

	static {
		System.loadLibrary("lights_service");
	}

	private static LightService mServiceInstance = null;

	/**
	 * Every NorreLioLights calls this, so all light hardware objects share one native service.
	 */
	public static LightService CreateInstance() {
		if (mServiceInstance == null) {
			mServiceInstance = new LightService();
		}

		return mServiceInstance;
	}

	private LightService() {
		open();
	}

	protected void finalize() {
		release();
	}

	public int[] getLightsID() {
		return nativeGetLightsID();
	}

	public int get(int id, Bundle aOutAdvData) {
		return nativeGet(id, aOutAdvData);
	}

	public int post(int id, Bundle aInAdvData, Bundle aOutAdvData) {
		return nativePost(id, aInAdvData, aOutAdvData);
	}

	public void setInteractiveState(int id, boolean isOn) {
		nativeSetInteractiveState(id, isOn);
	}

	private native void open();

	private native void release();

	private native int[] nativeGetLightsID();

	private native int nativeGet(int id, Bundle aOutAdvData);

	private native int nativePost(int id, Bundle aInAdvData,
			Bundle aOutAdvData);
	
	private native void nativeSetInteractiveState(int id, boolean isOn);
}
