/*
 * Java wrapper over the native cec_service library, bound to one CEC device path. The library is
 * loaded in the static block before any instance exists, the constructor opens the device
 * natively, and finalize releases it. Every query and setter is a native call, and RockchipDisplay
 * reads a null result as "not supported" and falls back to other sources.
 */
package com.norrelio.driver.libcec;

import com.norrelio.service.NorreLioCecService;

public final class CecService {
	private static final String TAG = "CecService";
	private int mContext = 0;
    /**
     * The device is opened during construction, so each instance holds its own opened device until
     * release.
     */
    public CecService(String devPath) {
    	open(devPath);
    }
    /**
     * release is also public, so it can be called directly as well as when the object is
     * finalized.
     */
    protected void finalize() {
    	release();
    }

    static {
    	System.loadLibrary("cec_service");
    }

    NorreLioCecService.ICecConnectedCallback mCecConnectedCallback;
    /**
     * Only one callback is kept: registering again replaces it, and registering null turns
     * notification off.
     */
    public void registerNotifyCallback(NorreLioCecService.ICecConnectedCallback aCallback) {
    	mCecConnectedCallback = aCallback;
    }
    /**
     * The connection state is dropped when no callback is registered.
     */
    private void notifyConnectionState(boolean connected) {
    	if (mCecConnectedCallback != null) {
    		mCecConnectedCallback.cecConnectedCallback(connected);
    	}
    }
    
	private native void open(String devicePath);
	public native void release();
	public native String getModelName();
	public native String getVendorId();
	public native String getProductId();
	public native String getSerialNumber();
	public native String getVendorVersion();	
	public native String getPower();
	/**
	 * evalOnly is passed to native code unchanged, and RockchipDisplay forwards the flag from the
	 * posted Bundle.
	 */
	public native String setPower(String operation, boolean evalOnly);
	public native String getInput();
	public native String setInput(String operation, boolean evalOnly);
	public native Double getBrightness();
	public native Double setBrightness(double operation, boolean evalOnly);
	public native Double getSoundLevel();
	public native Double setSoundLevel(double operation, boolean evalOnly);
	public native Boolean getScreenSaver();
	public native Boolean setScreenSaver(boolean operation, boolean evalOnly);
	public native Boolean getMute();
	public native Boolean setMute(boolean operation, boolean evalOnly);
}
