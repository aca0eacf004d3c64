/*
 * Runs the Amlogic display through DriverManagerService with a Client. Before each call the test
 * sets sysfs nodes, Android settings, audio volume and system properties, and afterwards it reads
 * them back. The display mode node picks the path. "panel" uses the backlight, the screen
 * brightness setting and the music stream. An HDMI mode reads and writes the amhdmitx CEC nodes
 * and takes identity from the EDID where CEC gives none. Each post is made twice: once with
 * evalOnly, to check that values come back while nothing is written, and once for real.
 */
package com.norrelio.driver.amlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;

import com.norrelio.driver.AdapiUtility;
import com.norrelio.driver.Constants;
import com.norrelio.driverManager.Client;
import com.norrelio.driverManager.ManagerConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmlogicDisplayTest {
    private static final String MODE = "/sys/class/display/mode";
    private static final String HDMITX = "/sys/class/amhdmitx/amhdmitx0/";
    private static final String BL_POWER = "/sys/class/backlight/aml-bl/bl_power";

    private final Client mClient = new Client();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AudioManager mAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void init() throws Exception {
        // The switch is static, and setting it before each test keeps a test that turns it off
        // from affecting the others.
        AmlogicDisplay.setHdmiCecMethodsEnabled(true);
        Client.provide(AmlogicDriverService.class);
        // MSG_INIT makes the manager reach the service provided just above, so later gets and
        // posts find a display on id 0.
        mClient.send(ManagerConstants.MSG_INIT, 0, 0, null);
    }

    private static void node(String aPath, String aValue) {
        // A failed write fails the test at once and names the path, so no test runs against a
        // stale node.
        assertTrue(aPath, AdapiUtility.writeSysClass(aPath, aValue));
    }

    private static String node(String aPath) {
        // trim drops the trailing newline that several nodes are written with, so values compare
        // without it.
        return AdapiUtility.readSysClassAsString(aPath).trim();
    }

    private Bundle get() throws Exception {
        return mClient.get(Constants.TYPE_DISPLAY, 0);
    }

    private Bundle post(Bundle aData) throws Exception {
        // Only the first hardware's result is used, since id 0 holds a single display here.
        return mClient.post(Constants.TYPE_DISPLAY, 0, aData)[0];
    }

    /**
     * Brightness 0.257 falls between steps on both the 255 and the 100 scale, which shows how each
     * path converts it.
     */
    private static Bundle change(boolean aEvalOnly) {
        Bundle data = new Bundle();
        data.putBoolean("evalOnly", aEvalOnly);
        data.putString("power", "standby");
        data.putString("input", "hdmi2");
        data.putDouble("brightness", 0.257);
        data.putDouble("soundLevel", 0.5);
        data.putBoolean("mute", true);
        data.putBoolean("screenSaver", true);
        return data;
    }

    @Test
    public void panelGivesBacklightSettingsAudioAndProperties() throws Exception {
        node(MODE, "panel\n");
        // bl_power "0" reads back as power "on".
        node(BL_POWER, "0\n");
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        mAudio.setStreamMute(AudioManager.STREAM_MUSIC, false);
        SystemProperties.set("ro.adapi.modelName", "NR-55");
        SystemProperties.set("ro.adapi.serialNumber", "A1B2");
        int max = mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        Bundle got = get();
        assertEquals("on", got.getString("power"));
        // 51 of 255 is 0.2.
        assertEquals(0.2, got.getDouble("brightness"), 1e-9);
        assertEquals(3.0 / max, got.getDouble("soundLevel"), 1e-9);
        // The default of true makes a missing key fail as well, so the key must be present and
        // false.
        assertFalse(got.getBoolean("mute", true));
        assertEquals("NR-55", got.getString("modelName"));
        assertEquals("A1B2", got.getString("serialNumber"));
        // The panel path reports no vendorId.
        assertFalse(got.containsKey("vendorId"));

        // Evaluated only: the values come back, nothing changes.
        Bundle eval = post(change(true));
        assertEquals("standby", eval.getString("power"));
        // 0.257 × 255 = 65.535, which becomes 66, so 66/255 comes back.
        assertEquals(66.0 / 255, eval.getDouble("brightness"), 1e-9);
        // With evalOnly, the backlight node and the brightness setting keep their earlier values.
        assertEquals("0", node(BL_POWER));
        assertEquals(51, Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        Bundle done = post(change(false));
        assertEquals("standby", done.getString("power"));
        assertEquals(66.0 / 255, done.getDouble("brightness"), 1e-9);
        // The volume becomes Math.round(max × 0.5) steps, so the level read back is that step
        // count over max and not exactly 0.5.
        assertEquals(Math.round(max * 0.5) / (double) max, done.getDouble("soundLevel"), 1e-9);
        assertTrue(done.getBoolean("mute"));
        // The panel has no input and no screen saver.
        assertFalse(done.containsKey("input") || done.containsKey("screenSaver"));
        // Standby writes "4" to bl_power, and the get below reads standby back from it.
        assertEquals("4", node(BL_POWER));
        assertEquals(66, Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Math.round(max * 0.5), mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(mAudio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("standby", get().getString("power"));

        // Out of range, or not a power state: left out.
        Bundle bad = new Bundle();
        bad.putDouble("brightness", 1.5);
        bad.putDouble("soundLevel", -0.1);
        bad.putString("power", "sleep");
        // Brightness above 1, soundLevel below 0 and an unknown power name are each dropped, which
        // leaves an empty result.
        assertTrue(post(bad).isEmpty());
    }

    @Test
    public void hdmiModeReadsCecNodesWithEdidFallbacks() throws Exception {
        node(MODE, "1080p60hz\n");
        node(HDMITX + "cec_vendor_id", "00903E\n");
        node(HDMITX + "cec_power", "on\n");
        // 80 out of a maximum of 100 reads as brightness 0.8.
        node(HDMITX + "cec_brightness", "80");
        node(HDMITX + "cec_max_brightness", "100");
        node(HDMITX + "cec_input", "hdmi1");
        node(HDMITX + "cec_screen_saver", "false");
        // EDID text is lines of key:value. vendorId's value "NRL:2" keeps its own colon, as the
        // fallback below shows. productId 0x1234 reads back as hex 1234, and serialNumber
        // 305419896 is 0x12345678, which also comes back in hex.
        node(HDMITX + "edid_vendor", "vendorId:NRL:2\nproductId:0x1234\nserialNumber:305419896\n");

        Bundle got = get();
        // A non-empty CEC vendor id wins over the EDID and is prefixed "CEC:".
        assertEquals("CEC:00903E", got.getString("vendorId"));
        assertEquals("EDID:1234", got.getString("productId"));
        assertEquals("EDID:12345678", got.getString("serialNumber"));
        assertEquals("on", got.getString("power"));
        assertEquals(0.8, got.getDouble("brightness"), 1e-9);
        assertEquals("hdmi1", got.getString("input"));
        assertFalse(got.getBoolean("screenSaver", true));
        // HDMI mode reports no modelName.
        assertFalse(got.containsKey("modelName"));

        // An empty CEC vendor id falls back to the EDID; a serial past int range is left out.
        node(HDMITX + "cec_vendor_id", "");
        node(HDMITX + "cec_power", "");
        // productId given in decimal, 4660, is 0x1234, so it reads the same as before. 99999999999
        // is past the int maximum of 2147483647.
        node(HDMITX + "edid_vendor", "vendorId:NRL:2\nproductId:4660\nserialNumber:99999999999\n");
        got = get();
        assertEquals("EDID:NRL:2", got.getString("vendorId"));
        assertEquals("EDID:1234", got.getString("productId"));
        // An empty cec_power node gives no power key at all.
        assertFalse(got.containsKey("serialNumber") || got.containsKey("power"));
    }

    @Test
    public void hdmiModeWritesCecNodes() throws Exception {
        node(MODE, "1080p60hz\n");
        node(HDMITX + "on_off", "1");
        node(HDMITX + "cec_power", "on");
        node(HDMITX + "cec_input", "hdmi1");
        node(HDMITX + "cec_max_brightness", "100");
        // These set the scales: brightness out of 100 and sound level out of 15.
        node(HDMITX + "cec_max_sound_level", "15");
        node(HDMITX + "cec_screen_saver", "false");

        Bundle eval = post(change(true));
        assertEquals("standby", eval.getString("power"));
        // 0.257 of 100 comes back as 25, so 0.25. soundLevel 0.5 of 15 comes back as 7, so 7/15.
        assertEquals(0.25, eval.getDouble("brightness"), 1e-9);
        assertEquals(7.0 / 15, eval.getDouble("soundLevel"), 1e-9);
        assertEquals("hdmi2", eval.getString("input"));
        assertTrue(eval.getBoolean("screenSaver"));
        // Even with evalOnly, the requested input is written to cec_eval_input, while cec_input,
        // cec_power and on_off keep their values.
        assertEquals("hdmi2", node(HDMITX + "cec_eval_input"));
        assertEquals("on", node(HDMITX + "cec_power"));
        assertEquals("1", node(HDMITX + "on_off"));
        assertEquals("hdmi1", node(HDMITX + "cec_input"));

        Bundle done = post(change(false));
        assertEquals("standby", done.getString("power"));
        assertEquals(0.25, done.getDouble("brightness"), 1e-9);
        assertEquals(7.0 / 15, done.getDouble("soundLevel"), 1e-9);
        assertEquals("hdmi2", done.getString("input"));
        assertTrue(done.getBoolean("screenSaver"));
        // HDMI mode does not report mute.
        assertFalse(done.containsKey("mute"));
        assertEquals("standby", node(HDMITX + "cec_power"));
        // Standby turns the transmitter off ("0") as well as setting cec_power.
        assertEquals("0", node(HDMITX + "on_off"));
        assertEquals("25", node(HDMITX + "cec_brightness"));
        assertEquals("7", node(HDMITX + "cec_sound_level"));
        assertEquals("true", node(HDMITX + "cec_screen_saver"));
    }

    @Test
    public void withoutCecMethodsOnlyTheHdmiTransmitterIsSwitched() throws Exception {
        AmlogicDisplay.setHdmiCecMethodsEnabled(false);
        node(MODE, "1080p60hz\n");
        node(HDMITX + "on_off", "1");
        node(HDMITX + "cec_power", "on");

        Bundle done = post(change(false));
        // power is the only key returned. With CEC methods off, the get reports nothing at all.
        assertEquals(1, done.size());
        assertEquals("standby", done.getString("power"));
        assertEquals("0", node(HDMITX + "on_off"));
        assertEquals("on", node(HDMITX + "cec_power"));
        assertTrue(get().isEmpty());
    }
}
