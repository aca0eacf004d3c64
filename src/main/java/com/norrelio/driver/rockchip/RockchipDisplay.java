/*
 * Display driver for Rockchip boards that reads and changes monitor state through layered method
 * sets. The static block picks sysfs paths from the ro.adapi.family property and leaves them null
 * on unknown boards, which makes the sysfs writes skip. Each doProbe, doGet and doPost builds a
 * fresh method set: HdmiCecMethods when the global flag is on, otherwise HdmiTxMethods.
 * HdmiCecMethods asks the native CecService first and falls back through the EDID vendor file and
 * the sysfs writes to BaseMethods. A null at the end means unsupported, and that key is left out
 * of the returned Bundle.
 */
package com.norrelio.driver.rockchip;

import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import com.norrelio.driver.AdapiUtility;
import com.norrelio.driver.BaseDriverService;
import com.norrelio.driver.BaseHardware;
import com.norrelio.driver.Constants;
import com.norrelio.driver.libcec.CecService;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class RockchipDisplay extends BaseHardware {
	private final static String TAG = "RockchipDisplay";
	/**
	 * Each RockchipDisplay opens its own CecService on this path in its constructor.
	 */
	private final static String DEVICE_CEC0 = "/dev/cec0";

	/**
	 * These three paths are set only by the static block and stay null on any board family other
	 * than the two matched below.
	 */
	private static String SYS_CLASS_HDMI_BLANK;
	private static String SYS_DEVICES_BACKLIGHT_BL_POWER;
	private static String SYS_CLASS_HDMI_EDID_VENDOR;

	static {
		// get the board information
		String boardName = SystemProperties.get("ro.adapi.family");

		// pick the system paths based on the board type
		if (boardName.equals("RK3188-ADAPI")) {
			SYS_CLASS_HDMI_BLANK = "/sys/class/display/HDMI/blank";
			SYS_DEVICES_BACKLIGHT_BL_POWER = "/sys/devices/platform/rk29_backlight/backlight/rk28_bl/bl_power";
			SYS_CLASS_HDMI_EDID_VENDOR = "/sys/class/display/HDMI/edid_vendor";
		} else if (boardName.equals("RK3288-ADAPI")) {
			SYS_CLASS_HDMI_BLANK = "/sys/class/display/display0.HDMI/blank";
			// RK3288 gets no backlight power node, so a power change there only blanks or unblanks
			// HDMI.
			SYS_DEVICES_BACKLIGHT_BL_POWER = null;
			SYS_CLASS_HDMI_EDID_VENDOR = "/sys/class/display/display0.HDMI/edid_vendor";
		} else {
			SYS_CLASS_HDMI_BLANK = null;
			SYS_DEVICES_BACKLIGHT_BL_POWER = null;
			SYS_CLASS_HDMI_EDID_VENDOR = null;
		}
	}

	/**
	 * Shared by all instances and read on every getMethods call, so a change takes effect on the
	 * next probe, get or post.
	 */
	private static boolean gHdmiCecMethodsEnabled = true;

	/**
	 * The CEC device stays open either way, because the constructor creates CecService whatever
	 * this flag says.
	 */
	final static public void setHdmiCecMethodsEnabled(boolean enabled) {
		gHdmiCecMethodsEnabled = enabled;
	}

	/**
	 * Never returns null, and it makes a new object on each call, so with CEC enabled the EDID
	 * vendor file is read again for every probe, get and post.
	 */
	private BaseMethods getMethods() {
		return gHdmiCecMethodsEnabled ? new HdmiCecMethods()
				: new HdmiTxMethods();
	}

	private final int mHardwareId;
	private final CecService mCecService;

	public RockchipDisplay(BaseDriverService aDriverService, int aHardwareId) {
		super(aDriverService, Constants.TYPE_DISPLAY);
		mHardwareId = aHardwareId;
		// The CEC device is opened here, before any probe, and stays open for the life of this
		// object.
		mCecService = new CecService(DEVICE_CEC0);
	}

	@Override
	final protected boolean doProbe(Bundle aOptions, int[] aPreferredHardwareId) {
		BaseMethods methods = getMethods();
		if (methods == null) {
			return false;
		}
		// Reports this display's ID back to the caller through slot 0 of the array.
		aPreferredHardwareId[0] = mHardwareId;
		return true;
	}

	@Override
	final protected Bundle doGet() {
		BaseMethods methods = getMethods();
		Bundle retBundle = new Bundle();
		String tmpString;
		Double tmpDouble;
		Boolean tmpBoolean;

		if (methods == null) {
			return retBundle;
		}
		//
		// populate the static information
		//
		tmpString = methods.getModelName();
		if (tmpString != null) {
			retBundle.putString("modelName", tmpString);
		}

		tmpString = methods.getVendorId();
		if (tmpString != null) {
			retBundle.putString("vendorId", tmpString);
		}

		tmpString = methods.getProductId();
		if (tmpString != null) {
			retBundle.putString("productId", tmpString);
		}

		tmpString = methods.getSerialNumber();
		if (tmpString != null) {
			retBundle.putString("serialNumber", tmpString);
		}
		tmpString = methods.getVendorVersion();
		if (tmpString != null) {
			// The vendor version is stored under the key "version", not "vendorVersion".
			retBundle.putString("version", tmpString);
		}
		//
		// populate the dynamic information
		//
		tmpString = methods.getPower();
		if (tmpString != null) {
			retBundle.putString("power", tmpString);
		}
		tmpString = methods.getInput();
		if (tmpString != null) {
			retBundle.putString("input", tmpString);
		}
		tmpDouble = methods.getBrightness();
		if (tmpDouble != null) {
			retBundle.putDouble("brightness", tmpDouble);
		}
		tmpDouble = methods.getSoundLevel();
		if (tmpDouble != null) {
			retBundle.putDouble("soundLevel", tmpDouble);
		}
		tmpBoolean = methods.getScreenSaver();
		if (tmpBoolean != null) {
			retBundle.putBoolean("screenSaver", tmpBoolean);
		}
		tmpBoolean = methods.getMute();
		if (tmpBoolean != null) {
			retBundle.putBoolean("mute", tmpBoolean);
		}
		return retBundle;
	}

	@Override
	final protected Bundle doPost(Bundle aData) {
		BaseMethods methods = getMethods();
		Bundle retBundle = new Bundle();
		String tmpString;
		Double tmpDouble;
		Boolean tmpBoolean;

		// Read before anything else; with evalOnly true each setter only reports what it would
		// accept, so HdmiTxMethods returns "on" without writing sysfs.
		boolean evalOnly = aData.getBoolean("evalOnly", false);

		if (methods == null) {
			return retBundle;
		}

		//
		// do the dynamic information
		//
		if (aData.containsKey("power")) {
			tmpString = methods
					.setPower(aData.getString("power"), evalOnly);
			if (tmpString != null) {
				retBundle.putString("power", tmpString);
			}
		}
		if (aData.containsKey("input")) {
			tmpString = methods
					.setInput(aData.getString("input"), evalOnly);
			if (tmpString != null) {
				retBundle.putString("input", tmpString);
			}
		}
		if (aData.containsKey("brightness")) {
			// The double is unboxed from the Bundle and passed as a primitive, so it can never be
			// null here.
			tmpDouble = methods.setBrightness(aData.getDouble("brightness"),
					evalOnly);
			if (tmpDouble != null) {
				retBundle.putDouble("brightness", tmpDouble);
			}
		}
		if (aData.containsKey("soundLevel")) {
			tmpDouble = methods.setSoundLevel(aData.getDouble("soundLevel"),
					evalOnly);
			if (tmpDouble != null) {
				retBundle.putDouble("soundLevel", tmpDouble);
			}
		}
		if (aData.containsKey("mute")) {
			tmpBoolean = methods.setMute(aData.getBoolean("mute"), evalOnly);
			if (tmpBoolean != null) {
				retBundle.putBoolean("mute", tmpBoolean);
			}
		}
		if (aData.containsKey("screenSaver")) {
			tmpBoolean = methods.setScreenSaver(
					aData.getBoolean("screenSaver"), evalOnly);
			if (tmpBoolean != null) {
				retBundle.putBoolean("screenSaver", tmpBoolean);
			}
		}
		// An empty reply means that none of the requested keys were supported.
		return retBundle;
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

	//
	// methods for supporting direct via sysclass
	//
	private class HdmiTxMethods extends BaseMethods {
		/**
		 * Only "on" and "standby" are accepted; they write "0\n" and "1\n" to the blank and
		 * bl_power nodes, skipping any node that is null on this board, and any other operation
		 * returns null.
		 */
		@Override
		public String setPower(String operation, boolean evalOnly) {
			if (operation.equals("on")) {
				if (!evalOnly) {
					if (SYS_CLASS_HDMI_BLANK != null) {
						AdapiUtility.writeSysClass(SYS_CLASS_HDMI_BLANK, "0\n");
					}
					if (SYS_DEVICES_BACKLIGHT_BL_POWER != null) {
						AdapiUtility.writeSysClass(
								SYS_DEVICES_BACKLIGHT_BL_POWER, "0\n");
					}
				}
				// The operation is echoed back as the accepted value even when evalOnly is set or
				// both paths are null.
				return operation;
			} else if (operation.equals("standby")) {
				if (!evalOnly) {
					if (SYS_CLASS_HDMI_BLANK != null) {
						AdapiUtility.writeSysClass(SYS_CLASS_HDMI_BLANK, "1\n");
					}
					if (SYS_DEVICES_BACKLIGHT_BL_POWER != null) {
						AdapiUtility.writeSysClass(
								SYS_DEVICES_BACKLIGHT_BL_POWER, "1\n");
					}
				}
				return operation;
			}
			return null;
		}
	}

	//
	// methods for supporting direct via sysclass and reading EDID for modelname
	//
	private class HdmiEdidMethods extends HdmiTxMethods {
		/**
		 * Matches whole lines of the form key=value: group 1 is the text before the first '=', and
		 * group 2 is the rest of the line. UNIX_LINES makes only \n end a line, and MULTILINE
		 * anchors ^ and $ at each line. For example, "a=b=c" gives key "a" and value "b=c". A line
		 * with nothing after '=' does not match.
		 */
		Pattern mPattern = Pattern.compile("^([^=\\n]+)=(.+)$", Pattern.UNIX_LINES | Pattern.MULTILINE);
		/**
		 * Filled once in the constructor, and later getters read only this table, never the file.
		 */
		Hashtable<String, String> mVendorInfo;

		// parses "key=value" lines of the EDID vendor file
		public HdmiEdidMethods() {
			super();
			// The whole file is read at construction, so each new method set sees the EDID
			// contents current at that time.
			Matcher matcher = mPattern.matcher(AdapiUtility
					.readSysClassAsString(SYS_CLASS_HDMI_EDID_VENDOR));
			mVendorInfo = new Hashtable<String, String>();
			mVendorInfo.clear();
			while (matcher.find()) {
				// A repeated key keeps its last value, because put overwrites the earlier entry.
				mVendorInfo.put(matcher.group(1), matcher.group(2));
			}
		}

		@Override
		public String getVendorId() {
			// A key missing from the file gives null, which doGet treats as unsupported, and the
			// catch also turns any failure into null.
			try {
				return mVendorInfo.get("vendorId");
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getProductId() {
			try {
				return mVendorInfo.get("productId");
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getSerialNumber() {
			try {
				return mVendorInfo.get("serialNumber");
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String getModelName() {
			try {
				return mVendorInfo.get("modelName");
			} catch (Exception e) {
				return null;
			}
		}
	}

	//
	// methods for supporting via libcec where possible otherwise try legacy
	// methods
	//
	private final class HdmiCecMethods extends HdmiEdidMethods {
		/**
		 * Unlike the ID getters, the CEC model name is returned without a prefix, and a null or an
		 * exception from native code falls through to the EDID value.
		 */
		public String getModelName() {
			try {
				String str = mCecService.getModelName();
				if (str != null) {
					return str;
				}
			} catch (Exception e) {

			}
			return super.getModelName();
		}

		@Override
		public String getVendorId() {
			try {
				String str = mCecService.getVendorId();
				if (str != null) {
					// CEC values get the prefix "CEC:", so a CEC vendor ID "X" is reported as
					// "CEC:X", while the EDID fallback comes back unprefixed.
					return "CEC:" + str;
				}
			} catch (Exception e) {

			}
			return super.getVendorId();
		}

		@Override
		public String getProductId() {
			try {
				String str = mCecService.getProductId();
				if (str != null) {
					return "CEC:" + str;
				}
			} catch (Exception e) {

			}
			return super.getProductId();
		}

		@Override
		public String getSerialNumber() {
			try {
				String str = mCecService.getSerialNumber();
				if (str != null) {
					return "CEC:" + str;
				}
			} catch (Exception e) {

			}
			return super.getSerialNumber();
		}

		/**
		 * Neither the EDID layer nor the sysfs layer reads power, so when CEC yields nothing the
		 * BaseMethods null is returned.
		 */
		@Override
		public String getPower() {
			try {
				String str = mCecService.getPower();
				if (str != null) {
					return str;
				}
			} catch (Exception e) {

			}
			return super.getPower();
		}

		@Override
		public String setPower(String operation, boolean evalOnly) {
			String result = null;
			String superResult = null;
			boolean trySuperFirst = operation.equals("on") && !evalOnly;

			// turn on the screen via super before issuing CEC command
			if (trySuperFirst) {
				superResult = super.setPower(operation, evalOnly);
			}
			// CEC is skipped unless this property reads exactly "true"; it counts as "true" when
			// unset.
			if (SystemProperties.get("persist.sys.display.cecEnabled", "true")
					.equals("true")) {
				try {
					// A CEC exception is swallowed, leaving result null so that the sysfs echo is
					// used.
					result = mCecService.setPower(operation, evalOnly);
				} catch (Exception e) {

				}
			}
			// The sysfs layer is called exactly once in both orders.
			if (!trySuperFirst) {
				superResult = super.setPower(operation, evalOnly);
			}
			if (result != null) {
				return result;
			} else {
				return superResult;
			}
		}

		@Override
		public Double getBrightness() {
			try {
				Double tmp = mCecService.getBrightness();
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.getBrightness();
		}

		@Override
		public Double setBrightness(double operation, boolean evalOnly) {
			try {
				Double tmp = mCecService.setBrightness(operation, evalOnly);
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.setBrightness(operation, evalOnly);
		}

		@Override
		public Double getSoundLevel() {
			try {
				Double tmp = mCecService.getSoundLevel();
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.getSoundLevel();
		}

		@Override
		public Double setSoundLevel(double operation, boolean evalOnly) {
			try {
				Double tmp = mCecService.setSoundLevel(operation, evalOnly);
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.setSoundLevel(operation, evalOnly);
		}

		@Override
		public String getInput() {
			try {
				String tmp = mCecService.getInput();
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.getInput();
		}

		@Override
		public String setInput(String operation, boolean evalOnly) {
			try {
				String tmp = mCecService.setInput(operation, evalOnly);
				if (tmp != null) {
					return tmp;
				}

			} catch (Exception e) {

			}
			return super.setInput(operation, evalOnly);
		}

		@Override
		public String getVendorVersion() {
			try {
				String tmp = mCecService.getVendorVersion();
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.getVendorVersion();
		}

		@Override
		public Boolean getScreenSaver() {
			try {
				Boolean tmp = mCecService.getScreenSaver();
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.getScreenSaver();
		}

		@Override
		public Boolean setScreenSaver(boolean operation, boolean evalOnly) {
			try {
				Boolean tmp = mCecService.setScreenSaver(operation, evalOnly);
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.setScreenSaver(operation, evalOnly);
		}

		@Override
		public Boolean getMute() {
			try {
				Boolean tmp = mCecService.getMute();
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.getMute();
		}

		@Override
		public Boolean setMute(boolean operation, boolean evalOnly) {
			try {
				Boolean tmp = mCecService.setMute(operation, evalOnly);
				if (tmp != null) {
					return tmp;
				}
			} catch (Exception e) {

			}
			return super.setMute(operation, evalOnly);
		}
	}

	//
	// default methods, nothing supported
	//
	private abstract class BaseMethods {
		/**
		 * Every method returns null, meaning unsupported, and subclasses override only what they
		 * can provide.
		 */
		protected BaseMethods() {
		}

		public String getModelName() {
			return null;
		}

		public String getVendorId() {
			return null;
		}

		public String getProductId() {
			return null;
		}

		public String getSerialNumber() {
			return null;
		}

		public String getVendorVersion() {
			return null;
		}

		public String getPower() {
			return null;
		}

		/**
		 * This is the last fallback for the setters too, so a null here leaves that key out of the
		 * post reply.
		 */
		public String setPower(String operation, boolean evalOnly) {
			return null;
		}

		public String getInput() {
			return null;
		}

		public String setInput(String operation, boolean evalOnly) {
			return null;
		}

		public Double getBrightness() {
			return null;
		}

		public Double setBrightness(double operation, boolean evalOnly) {
			return null;
		}

		public Double getSoundLevel() {
			return null;
		}

		public Double setSoundLevel(double operation, boolean evalOnly) {
			return null;
		}

		public Boolean getScreenSaver() {
			return null;
		}

		public Boolean setScreenSaver(boolean operation, boolean evalOnly) {
			return null;
		}

		public Boolean getMute() {
			return null;
		}

		public Boolean setMute(boolean operation, boolean evalOnly) {
			return null;
		}
	}
}
