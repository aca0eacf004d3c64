/*
 * Provides both the Amlogic driver and MIT, so two displays sit on id 0 and a post returns one
 * result from each. With MIT bound, the Amlogic display leaves the CEC nodes alone even though CEC
 * methods are enabled. It switches only the HDMI transmitter, and the input is taken by MIT.
 */
package com.norrelio.driver.mit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.norrelio.driver.AdapiUtility;
import com.norrelio.driver.Constants;
import com.norrelio.driver.MIT;
import com.norrelio.driver.amlogic.AmlogicDisplay;
import com.norrelio.driver.amlogic.AmlogicDriverService;
import com.norrelio.driverManager.Client;
import com.norrelio.driverManager.ManagerConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MitSerialDisplayTest {
    private static final String HDMITX = "/sys/class/amhdmitx/amhdmitx0/";

    @Test
    public void serialDisplayJoinsTheAmlogicOneWhichStopsUsingCec() throws Exception {
        AmlogicDisplay.setHdmiCecMethodsEnabled(true);
        AdapiUtility.writeSysClass("/sys/class/display/mode", "1080p60hz");
        AdapiUtility.writeSysClass(HDMITX + "on_off", "1");
        AdapiUtility.writeSysClass(HDMITX + "cec_power", "on");
        Client client = new Client();
        Client.provide(AmlogicDriverService.class);
        Client.provide(MIT.class);
        // MSG_INIT comes before MIT is bound, so the Amlogic display registers first and holds
        // index 0 of the post list.
        client.send(ManagerConstants.MSG_INIT, 0, 0, null);
        client.bind(MIT.class);
        // Both displays share id 0, which is listed once.
        assertArrayEquals(new int[] { 0 }, client.ids(Constants.TYPE_DISPLAY));

        Bundle data = new Bundle();
        data.putString("power", "standby");
        data.putString("input", "dvi");
        Bundle[] list = client.post(Constants.TYPE_DISPLAY, 0, data);
        assertEquals(2, list.length);
        // The Amlogic display switched the HDMI transmitter only.
        assertEquals(1, list[0].size());
        assertEquals("standby", list[0].getString("power"));
        assertEquals("0", AdapiUtility.readSysClassAsString(HDMITX + "on_off"));
        assertEquals("on", AdapiUtility.readSysClassAsString(HDMITX + "cec_power"));
        // The input "dvi" is answered by MIT, at index 1.
        assertEquals("dvi", list[1].getString("input"));

        // A get goes to the display registered last.
        Bundle got = client.get(Constants.TYPE_DISPLAY, 0);
        assertEquals("standby", got.getString("power"));
        assertEquals("dvi", got.getString("input"));
    }
}
