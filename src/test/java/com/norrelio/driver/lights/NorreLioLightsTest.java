/*
 * Checks that the NorreLio light, reached through the manager by a Client, keeps the brightness
 * and color posted to it and reports the interactive state in its get. The state is set from
 * outside the registered hardware object: a separate NorreLioLights built on the same service and
 * id changes what the get returns.
 */
package com.norrelio.driver.lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.norrelio.driver.Constants;
import com.norrelio.driverManager.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorreLioLightsTest {
    @Test
    public void lightKeepsWhatIsPostedAndTheInteractiveState() throws Exception {
        Client client = new Client();
        NorreLioLightsService service = Client.provide(NorreLioLightsService.class);
        client.bind(NorreLioLightsService.class);
        // The service registers one light, on id 0.
        assertArrayEquals(new int[] { 0 }, client.ids(Constants.TYPE_LIGHT));

        Bundle data = new Bundle();
        data.putInt("brightness", 80);
        data.putString("color", "#ff8000");
        Bundle posted = client.post(Constants.TYPE_LIGHT, 0, data)[0];
        assertEquals(80, posted.getInt("brightness"));
        assertEquals("#ff8000", posted.getString("color"));

        new NorreLioLights(service, 0).setInteractiveState(false);
        Bundle got = client.get(Constants.TYPE_LIGHT, 0);
        assertEquals(80, got.getInt("brightness"));
        assertEquals("#ff8000", got.getString("color"));
        // The default of true makes a missing key fail as well.
        assertFalse(got.getBoolean("interactive", true));
    }
}
