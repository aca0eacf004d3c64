/*
 * Reports and changes a display's power, input, brightness, sound level, mute and screen-saver
 * state as a driver hardware item. Each doGet or doPost call reads /sys/class/display/mode and
 * builds a new method set. Panel mode uses the backlight sysfs node, Android settings and the
 * music audio stream. Any other mode uses HDMI, either through CEC sysfs nodes layered over EDID
 * vendor data and transmitter power, or through transmitter power alone, depending on the static
 * flag. Getters and setters return null when a value is unsupported or fails, and callers copy
 * only non-null results into the reply Bundle.
 */
package com.norrelio.driver.amlogic;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.Display;

import com.norrelio.driver.AdapiUtility;
import com.norrelio.driver.BaseDriverService;
import com.norrelio.driver.BaseHardware;
import com.norrelio.driver.Constants;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AmlogicDisplay extends BaseHardware {

  /**
   * Shared by all instances and read on every getMethods call, so a change takes effect on the
   * next request. When false, HDMI mode uses HdmiTxMethods, which reports nothing and only
   * switches transmitter power.
   */
  private static boolean gHdmiCecMethodsEnabled = true;

  public static final void setHdmiCecMethodsEnabled(final boolean enabled) {
    gHdmiCecMethodsEnabled = enabled;
  }

  /**
   * Method set for panel mode: power through the backlight node, brightness through system
   * settings, and volume and mute through the music stream.
   */
  private final class PanelMethods extends BaseMethods {

    private AudioManager mAudioManager;

    public PanelMethods() {
      super();
      // Looked up once per instance, and getMethods builds a new instance for every request.
      mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getModelName() {
      String value = SystemProperties.get("ro.adapi.modelName");
      // SystemProperties.get returns an empty string for an unset property, and mapping that to
      // null makes doGet omit the key.
      return (value.isEmpty() ? null : value);
    }

    @Override
    public String getSerialNumber() {
      String value = SystemProperties.get("ro.adapi.serialNumber");
      return (value.isEmpty() ? null : value);
    }

    @Override
    public String getPower() {
      // Only a trimmed value of exactly "0" counts as on, and any other content is reported as
      // standby.
      return (AdapiUtility.readSysClassAsString("/sys/class/backlight/aml-bl/bl_power").trim().equals("0")
          ? "on" : "standby");
    }

    @Override
    public Double getBrightness() {
      // Falls back to 1 when the setting cannot be read, then clamps to [0,1]. For example, a
      // stored 128 gives 128/255 ≈ 0.502.
      double value = 1;
      try {
        value = (double) Settings.System.getInt(getContext().getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS) / 255;
      } catch(final Exception e) {}
      if (value < 0) {
        value = 0;
      } else if (value > 1) {
        value = 1;
      }
      return new Double(value);
    }

    @Override
    public Double getSoundLevel() {
      Double value = null;
      try {
        // Current music volume divided by its maximum. For example, 7 of 15 gives about 0.467. Any
        // exception leaves the result null.
        value = new Double((double) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
            mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      } catch(final Exception e) {}
      return value;
    }

    @Override
    public Boolean getMute() {
      Boolean value = null;
      try {
        value = new Boolean(mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC));
      } catch(final Exception e) {}
      return value;
    }

    @Override
    public String setPower(final String power, final boolean evalOnly) {
      // Only "on" and "standby" are accepted. Anything else returns null without writing, and an
      // accepted value is echoed back, including in evalOnly mode.
      if (power.equals("on")) {
        if (!evalOnly) {
          AdapiUtility.writeSysClass("/sys/class/backlight/aml-bl/bl_power", "0");
        }
      } else if (power.equals("standby")) {
        if (!evalOnly) {
          AdapiUtility.writeSysClass("/sys/class/backlight/aml-bl/bl_power", "4");
        }
      } else {
        return null;
      }
      return power;
    }

    @Override
    public Double setBrightness(final double value, final boolean evalOnly) {
      Double retValue = null;
      // A value outside [0,1] is rejected with null before anything is written.
      if ((value < 0) || (value > 1)) {
        return retValue;
      }
      try {
        // The value is quantized to the 0–255 settings scale, and that level is returned rather
        // than the request. For example, 0.5 rounds 127.5 to 128 and returns 128/255 ≈ 0.502.
        final int intValue = (int) Math.round(value * 255);
        if (!evalOnly) {
          // The setting is persisted and also applied to the default display through
          // DisplayManager. An exception from either call leaves the return value null.
          Settings.System.putInt(getContext().getContentResolver(),
              Settings.System.SCREEN_BRIGHTNESS, intValue);
          getContext().getSystemService(DisplayManager.class)
              .setBrightness(Display.DEFAULT_DISPLAY, (float) intValue / 255);
        }
        retValue = new Double((double) intValue / 255);
      } catch (final Exception e) {}
      return retValue;
    }

    @Override
    public Double setSoundLevel(final double value, final boolean evalOnly) {
      Double retValue = null;
      if ((value < 0) || (value > 1)) {
        return retValue;
      }
      try {
        final int maxValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, with a maximum of 15, a request of 0.5 rounds 7.5 to 8 and reports 8/15 ≈
        // 0.533. Flag 0 asks for no volume UI or sound.
        final int intValue = (int) Math.round(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value);
        if (!evalOnly) {
          mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intValue, 0);
        }
        retValue = new Double((double) intValue / maxValue);
      } catch (final Exception e) {}
      return retValue;
    }

    @Override
    public Boolean setMute(final boolean value, final boolean evalOnly) {
      Boolean retValue = null;
      try {
        if (!evalOnly) {
          // Returns the requested state, or null if setStreamMute throws.
          mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, value);
        }
        retValue = new Boolean(value);
      } catch (final Exception e) {}
      return retValue;
    }
  }

  /**
   * Transmitter-only method set: switches the HDMI output on or off through on_off, and every
   * getter keeps the null default.
   */
  private class HdmiTxMethods extends BaseMethods {

    @Override
    public String setPower(final String power, final boolean evalOnly) {
      if (power.equals("on")) {
        if (!evalOnly) {
          AdapiUtility.writeSysClass("/sys/class/amhdmitx/amhdmitx0/on_off", "1");
        }
      } else if (power.equals("standby")) {
        if (!evalOnly) {
          AdapiUtility.writeSysClass("/sys/class/amhdmitx/amhdmitx0/on_off", "0");
        }
      } else {
        return null;
      }
      return power;
    }
  }

  private class HdmiEdidMethods extends HdmiTxMethods {

    /**
     * Splits each line at its first colon into key and value. With MULTILINE and UNIX_LINES, ^ and
     * $ match at each \n. A line without a colon is skipped, and the value keeps any spaces after
     * the colon.
     */
    private Pattern mPattern = Pattern.compile("^([^:\\n]+):(.*)$", Pattern.UNIX_LINES | Pattern.MULTILINE);
    private Hashtable<String, String> mVendorInfo = new Hashtable<String, String>();

    public HdmiEdidMethods() {
      super();
      // Vendor data is parsed once, when the instance is built. For a repeated key, the later line
      // wins.
      final Matcher m = mPattern.matcher(AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/edid_vendor"));
      mVendorInfo.clear();
      while (m.find()) {
        mVendorInfo.put(m.group(1), m.group(2));
      }
    }

    @Override
    public String getVendorId() {
      try {
        final String str = mVendorInfo.get("vendorId");
        if (str != null) {
          // The EDID: prefix marks which source produced the value, as opposed to CEC: in
          // HdmiCecMethods.
          return "EDID:" + str;
        }
      } catch(final Exception e) {}
      return null;
    }

    @Override
    public String getProductId() {
      try {
        final String str = mVendorInfo.get("productId");
        if (str != null) {
          // Integer.decode accepts decimal, 0x/# hex or leading-zero octal. For example, "4660"
          // becomes "EDID:1234". Parse errors are caught and return null.
          final Integer i = Integer.decode(str);
          return String.format("EDID:%04x", i.intValue());
        }
      } catch(final Exception e) {}
      return null;
    }

    @Override
    public String getSerialNumber() {
      try {
        final String str = mVendorInfo.get("serialNumber");
        if (str != null) {
          final Integer i = Integer.decode(str);
          // Printed as 8 hex digits, so a negative int shows in two's complement, for example -1
          // becomes "EDID:ffffffff".
          return String.format("EDID:%08x", i.intValue());
        }
      } catch(final Exception e) {}
      return null;
    }
  }

  /**
   * Queries and controls the attached display over CEC through sysfs nodes. It inherits EDID data
   * and transmitter power, and each getter returns null when its node reads empty.
   */
  private final class HdmiCecMethods extends HdmiEdidMethods {

    @Override
    public String getVendorId() {
      final String value = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_vendor_id").trim();
      // The CEC vendor id is preferred, and the EDID one is used only when the CEC node is empty.
      return (value.isEmpty() ? super.getVendorId() : ("CEC:" + value));
    }

    @Override
    public String getPower() {
      final String value = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_power").trim();
      return (value.isEmpty() ? null : value);
    }

    @Override
    public Double getBrightness() {
      Double value = null;
      final String brightness_value = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_brightness").trim();
      if (!brightness_value.isEmpty()) {
        final String max_brightness_value = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_max_brightness").trim();
        if (!max_brightness_value.isEmpty()) {
          try {
            // Level divided by maximum, for example 50/100 gives 0.5. Non-numeric text is caught
            // and leaves null.
            value = new Double((double) Integer.parseInt(brightness_value) / Integer.parseInt(max_brightness_value));
          } catch(final Exception e) {}
        }
      }
      return value;
    }

    @Override
    public Double getSoundLevel() {
      Double value = null;
      final String sound_level_value = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_sound_level").trim();
      if (!sound_level_value.isEmpty()) {
        final String max_sound_level_value = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_max_sound_level").trim();
        if (!max_sound_level_value.isEmpty()) {
          try {
            value = new Double((double) Integer.parseInt(sound_level_value) / Integer.parseInt(max_sound_level_value));
          } catch(final Exception e) {}
        }
      }
      return value;
    }

    @Override
    public String getInput() {
      final String value = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_input").trim();
      return (value.isEmpty() ? null : value);
    }

    @Override
    public String getVendorVersion() {
      final String value = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_vendor_version").trim();
      return (value.isEmpty() ? null : value);
    }

    @Override
    public Boolean getScreenSaver() {
      Boolean value = null;
      final String screenSaver = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_screen_saver").trim();
      if (!screenSaver.isEmpty()) {
        try {
          // Boolean.valueOf yields true only for "true" in any case, so any other non-empty text
          // reads as false.
          value = Boolean.valueOf(screenSaver);
        } catch(final Exception e) {}
      }
      return value;
    }

    @Override
    public String setPower(final String power, final boolean evalOnly) {
      String retValue = null;
      String hdmiCecRetValue = null;
      if ((power.equals("on")) || (power.equals("standby"))) {
        if (evalOnly) {
          retValue = super.setPower(power, evalOnly);
          // Evaluation writes nothing. The transmitter result is "on"/"standby", and the CEC
          // result echoes the request only if CEC power is currently readable.
          hdmiCecRetValue = getPower();
          hdmiCecRetValue = ((hdmiCecRetValue == null) ? null : power);
        } else {
          // The transmitter is switched on before the CEC write and off after it, so the CEC write
          // always happens while the transmitter is on. The 500 ms sleep gives it time to come up.
          if (power.equals("on")) {
            retValue = super.setPower(power, evalOnly);
            try {  // Wait for hdmitx device to turn on / initialize...
              Thread.sleep(500L);
            } catch (final Exception e) {
            }
          }
          if (AdapiUtility.writeSysClass("/sys/class/amhdmitx/amhdmitx0/cec_power", power)) {
            // Reports what CEC reads back after the write, which may differ from the request.
            hdmiCecRetValue = getPower();
          }
          if (power.equals("standby")) {
            retValue = super.setPower(power, evalOnly);
          }
        }
      }
      // The CEC result wins and the transmitter result is the fallback. Any other power string
      // yields null.
      return ((hdmiCecRetValue != null) ? hdmiCecRetValue : retValue);
    }

    @Override
    public Double setBrightness(final double value, final boolean evalOnly) {
      Double retValue = null;
      if ((0 <= value) && (value <= 1)) {
        final String max_brightness = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_max_brightness").trim();
        if (!max_brightness.isEmpty()) {
          int max_brightness_int;
          int brightness_int;
          try {
            max_brightness_int = Integer.parseInt(max_brightness);
            // Floors to the device scale. For example, with a maximum of 100, 0.555 becomes 55,
            // and evaluation reports 0.55.
            brightness_int = (int) Math.floor(max_brightness_int * value);
          } catch (final Exception e) {
            // A non-numeric maximum returns null with no write.
            return retValue;
          }
          if (evalOnly) {
            retValue = new Double((double) brightness_int / max_brightness_int);
          } else {
            if (AdapiUtility.writeSysClass("/sys/class/amhdmitx/amhdmitx0/cec_brightness", Integer.toString(brightness_int))) {
              // Re-reads the device, so the reply holds the level it actually reports.
              retValue = getBrightness();
            }
          }
        }
      }
      return retValue;
    }

    @Override
    public Double setSoundLevel(final double value, final boolean evalOnly) {
      Double retValue = null;
      if ((0 <= value) && (value <= 1)) {
        final String max_sound_level = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_max_sound_level").trim();
        if (!max_sound_level.isEmpty()) {
          int max_sound_level_int;
          int sound_level_int;
          try {
            max_sound_level_int = Integer.parseInt(max_sound_level);
            // Same flooring as brightness. For example, with a maximum of 30, 0.5 becomes 15 and
            // is reported as 0.5.
            sound_level_int = (int) Math.floor(max_sound_level_int * value);
          } catch (final Exception e) {
            return retValue;
          }
          if (evalOnly) {
            retValue = new Double((double) sound_level_int / max_sound_level_int);
          } else {
            if (AdapiUtility.writeSysClass("/sys/class/amhdmitx/amhdmitx0/cec_sound_level", Integer.toString(sound_level_int))) {
              retValue = getSoundLevel();
            }
          }
        }
      }
      return retValue;
    }

    @Override
    public String setInput(final String input, final boolean evalOnly) {
      String retValue = null;
      if (evalOnly) {
        // Even evaluation writes, but to the separate cec_eval_input node, whose read-back is the
        // answer. cec_input is left untouched.
        if (AdapiUtility.writeSysClass("/sys/class/amhdmitx/amhdmitx0/cec_eval_input", input)) {
          final String hdmitxEvalOnlyRetValue = AdapiUtility.readSysClassAsString("/sys/class/amhdmitx/amhdmitx0/cec_eval_input").trim();
          retValue = (hdmitxEvalOnlyRetValue.isEmpty() ? null : hdmitxEvalOnlyRetValue);
        }
      } else {
        if (AdapiUtility.writeSysClass("/sys/class/amhdmitx/amhdmitx0/cec_input", input)) {
          // Returns the input the device reports after the write.
          retValue = getInput();
        }
      }
      return retValue;
    }

    @Override
    public Boolean setScreenSaver(final boolean value, final boolean evalOnly) {
      Boolean retValue = null;
      if (evalOnly) {
        // Evaluation succeeds only when the current screen-saver state is readable.
        if (getScreenSaver() != null) {
          retValue = new Boolean(value);
        }
      } else {
        if (AdapiUtility.writeSysClass("/sys/class/amhdmitx/amhdmitx0/cec_screen_saver", Boolean.toString(value))) {
          retValue = getScreenSaver();
        }
      }
      return retValue;
    }
  }

  /**
   * Defaults that return null for every query and command, meaning unsupported. Subclasses
   * override only what their hardware handles.
   */
  private abstract class BaseMethods {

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

    public String getInput() {
      return null;
    }

    public Double getBrightness() {
      return null;
    }

    public Double getSoundLevel() {
      return null;
    }

    public Boolean getScreenSaver() {
      return null;
    }

    public Boolean getMute() {
      return null;
    }

    public String setPower(final String power, final boolean evalOnly) {
      return null;
    }

    public String setInput(final String input, final boolean evalOnly) {
      return null;
    }

    public Double setBrightness(final double value, final boolean evalOnly) {
      return null;
    }

    public Double setSoundLevel(final double value, final boolean evalOnly) {
      return null;
    }

    public Boolean setScreenSaver(final boolean value, final boolean evalOnly) {
      return null;
    }

    public Boolean setMute(final boolean value, final boolean evalOnly) {
      return null;
    }
  };

  /**
   * Chosen anew on every call, so EDID parsing and the AudioManager lookup repeat per request and
   * follow mode changes.
   */
  private BaseMethods getMethods() {
    final String uiModeValue = AdapiUtility.readSysClassAsString("/sys/class/display/mode").trim();
    if (uiModeValue.equals("panel")) {
      return new PanelMethods();
    } else {
      return (gHdmiCecMethodsEnabled ? new HdmiCecMethods() : new HdmiTxMethods());
    }
  }

  public AmlogicDisplay(final BaseDriverService aDriverService) {
    super(aDriverService, Constants.TYPE_DISPLAY);
  }

  @Override
  protected final boolean doProbe(final Bundle aOptions, final int[] aPreferredHardwareId) {
    // Probing always succeeds and claims hardware id 0.
    aPreferredHardwareId[0] = 0;
    return true;
  }

  @Override
  protected final Bundle doGet() {
    // Only non-null results become keys, so a missing key means unsupported or unreadable. Vendor
    // version is stored under "version".
    final BaseMethods methods = getMethods();
    final Bundle ret = new Bundle();
    String value;
    Double dblValue;
    Boolean boolValue;
    value = methods.getModelName();
    if (value != null) {
      ret.putString("modelName", value);
    }
    value = methods.getVendorId();
    if (value != null) {
      ret.putString("vendorId", value);
    }
    value = methods.getProductId();
    if (value != null) {
      ret.putString("productId", value);
    }
    value = methods.getSerialNumber();
    if (value != null) {
      ret.putString("serialNumber", value);
    }
    value = methods.getVendorVersion();
    if (value != null) {
      ret.putString("version", value);
    }
    value = methods.getPower();
    if (value != null) {
      ret.putString("power", value);
    }
    value = methods.getInput();
    if (value != null) {
      ret.putString("input", value);
    }
    dblValue = methods.getBrightness();
    if (dblValue != null) {
      ret.putDouble("brightness", dblValue);
    }
    dblValue = methods.getSoundLevel();
    if (dblValue != null) {
      ret.putDouble("soundLevel", dblValue);
    }
    boolValue = methods.getScreenSaver();
    if (boolValue != null) {
      ret.putBoolean("screenSaver", boolValue);
    }
    boolValue = methods.getMute();
    if (boolValue != null) {
      ret.putBoolean("mute", boolValue);
    }
    return ret;
  }

  @Override
  protected final Bundle doPost(final Bundle aData) {
    final BaseMethods methods = getMethods();
    final Bundle ret = new Bundle();
    String value;
    Double dblValue;
    Boolean boolValue;
    // Defaults to false, so commands are applied unless evaluation is requested.
    final boolean evalOnly = aData.getBoolean("evalOnly", false);
    // Keys are handled in a fixed order: power, input, brightness, soundLevel, mute, screenSaver.
    // Each is handled only if present, and a rejected value is left out of the reply.
    if (aData.containsKey("power")) {
      value = methods.setPower(aData.getString("power"), evalOnly);
      if (value != null) {
        ret.putString("power", value);
      }
    }
    if (aData.containsKey("input")) {
      value = methods.setInput(aData.getString("input"), evalOnly);
      if (value != null) {
        ret.putString("input", value);
      }
    }
    if (aData.containsKey("brightness")) {
      // Bundle.getDouble returns 0.0 when the key holds a non-double, which is then treated as a
      // real request.
      dblValue = methods.setBrightness(aData.getDouble("brightness"), evalOnly);
      if (dblValue != null) {
        ret.putDouble("brightness", dblValue);
      }
    }
    if (aData.containsKey("soundLevel")) {
      dblValue = methods.setSoundLevel(aData.getDouble("soundLevel"), evalOnly);
      if (dblValue != null) {
        ret.putDouble("soundLevel", dblValue);
      }
    }
    if (aData.containsKey("mute")) {
      boolValue = methods.setMute(aData.getBoolean("mute"), evalOnly);
      if (boolValue != null) {
        ret.putBoolean("mute", boolValue);
      }
    }
    if (aData.containsKey("screenSaver")) {
      boolValue = methods.setScreenSaver(aData.getBoolean("screenSaver"), evalOnly);
      if (boolValue != null) {
        ret.putBoolean("screenSaver", boolValue);
      }
    }
    return ret;
  }
}
