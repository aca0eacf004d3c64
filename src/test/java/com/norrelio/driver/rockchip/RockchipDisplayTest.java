/*
 * Runs the Rockchip display on the RK3188 family, whose property must be set before the driver
 * class loads. Power goes both to the TV over CEC and to the HDMI blank and backlight sysfs nodes.
 * The TV is a CecService on /dev/cec0 that the test also reads and sets directly. Brightness and
 * input come from CEC, and identity comes from the EDID text. Setting
 * persist.sys.display.cecEnabled to false leaves the TV alone and returns the sysfs result.
 */
package com.norrelio.driver.rockchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.SystemProperties;

import com.norrelio.driver.AdapiUtility;
import com.norrelio.driver.Constants;
import com.norrelio.driver.libcec.CecService;
import com.norrelio.driverManager.Client;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RockchipDisplayTest {
    private static final String BLANK = "/sys/class/display/HDMI/blank";
    private static final String BL_POWER = "/sys/devices/platform/rk29_backlight/backlight/rk28_bl/bl_power";

    private final Client mClient = new Client();
    /** The TV behind /dev/cec0. */
    private final CecService mTv = new CecService("/dev/cec0");

    @Before
    public void bindOnRk3188() throws Exception {
        // Read once, when the class loads.
        SystemProperties.set("ro.adapi.family", "RK3188-ADAPI");
        Client.provide(RockchipDriverService.class);
        mClient.bind(RockchipDriverService.class);
        // Each test starts with the screen unblanked, the backlight on and the TV on.
        AdapiUtility.writeSysClass(BLANK, "0\n");
        AdapiUtility.writeSysClass(BL_POWER, "0\n");
        mTv.setPower("on", false);
    }

    private Bundle post(String aKey, Object aValue, boolean aEvalOnly) throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("evalOnly", aEvalOnly);
        // Doubles go in as doubles, and every other value is cast to String.
        if (aValue instanceof Double) {
            data.putDouble(aKey, (Double) aValue);
        } else {
            data.putString(aKey, (String) aValue);
        }
        return mClient.post(Constants.TYPE_DISPLAY, 0, data)[0];
    }

    private static String node(String aPath) {
        return AdapiUtility.readSysClassAsString(aPath).trim();
    }

    @Test
    public void getTakesCecStateAndEdidIdentity() throws Exception {
        AdapiUtility.writeSysClass("/sys/class/display/HDMI/edid_vendor",
                "modelName=NR-55\nvendorId=NRL\nproductId=1234\nserialNumber=a=1\n");
        mTv.setBrightness(0.4, false);
        mTv.setInput("hdmi3", false);

        Bundle got = mClient.get(Constants.TYPE_DISPLAY, 0);
        assertEquals("NR-55", got.getString("modelName"));
        assertEquals("NRL", got.getString("vendorId"));
        assertEquals("1234", got.getString("productId"));
        assertEquals("a=1", got.getString("serialNumber"));
        assertEquals("on", got.getString("power"));
        assertEquals(0.4, got.getDouble("brightness"), 1e-9);
        assertEquals("hdmi3", got.getString("input"));
    }

    @Test
    public void powerGoesToTheTvAndTheSysfsNodes() throws Exception {
        // With evalOnly, the answer says standby, but the TV and the blank node stay on.
        assertEquals("standby", post("power", "standby", true).getString("power"));
        assertEquals("on", mTv.getPower());
        assertEquals("0", node(BLANK));

        assertEquals("standby", post("power", "standby", false).getString("power"));
        assertEquals("standby", mTv.getPower());
        // Standby sets both blank and bl_power to "1".
        assertEquals("1", node(BLANK));
        assertEquals("1", node(BL_POWER));

        // A value the TV refuses, and no sysfs fallback: left out.
        assertFalse(post("brightness", 1.5, false).containsKey("brightness"));
        // 0.75 is accepted and read back.
        assertEquals(0.75, post("brightness", 0.75, false).getDouble("brightness"), 1e-9);

        // CEC off: the TV is left alone, the sysfs result comes back.
        SystemProperties.set("persist.sys.display.cecEnabled", "false");
        assertEquals("on", post("power", "on", false).getString("power"));
        assertEquals("standby", mTv.getPower());
        // The sysfs nodes follow power on, while mTv still reports standby.
        assertEquals("0", node(BLANK));
        assertEquals("0", node(BL_POWER));
    }
}
