/*
 * Drives the RS-232 driver through the manager. One post sets the baud rate, the default repeat
 * count and interval, and a JSON table of controls. A later post naming a control id writes that
 * control's command to the port, then repeats it on the main looper. The port writes to a
 * temporary file named by the rs232.stub.out property, one line per send, so sent() advances the
 * looper clock and reads what has gone out. Destroying the service drops any repeats still
 * pending.
 */
package com.norrelio.driver.rs232;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;

import com.norrelio.driver.Constants;
import com.norrelio.driverManager.Client;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NorreLioRS232Test {
    private static final String CONTROLS =
            "[{\"id\":\"1\",\"command\":\"0A FF\"},{\"id\":\"2\",\"command\":\"7F01\",\"repeatCount\":\"2\",\"repeatInterval\":\"100\"}]";

    @Rule
    public final TemporaryFolder mTemp = new TemporaryFolder();

    private final Client mClient = new Client();
    private NorreLioRS232Service mService;
    /** What went down the serial line, a line each command. */
    private File mLine;

    @Before
    public void bind() throws Exception {
        mLine = mTemp.newFile();
        // The property is set before the service is created, so its port writes to this file.
        SystemProperties.set("rs232.stub.out", mLine.getPath());
        mService = Client.provide(NorreLioRS232Service.class);
        mClient.bind(NorreLioRS232Service.class);
    }

    private Bundle configure(String aControls) throws Exception {
        Bundle data = new Bundle();
        data.putString("baudrate", "9600");
        data.putString("repeatCount", "1");
        data.putString("repeatInterval", "50");
        data.putString("controls", aControls);
        return mClient.post(Constants.TYPE_RS232, 0, data)[0];
    }

    private String control(String aId) throws Exception {
        Bundle data = new Bundle();
        data.putString("control", aId);
        return mClient.post(Constants.TYPE_RS232, 0, data)[0].getString("control");
    }

    private List<String> sent(long aAfterMillis) throws Exception {
        // idleFor advances the looper clock, and the time adds up across calls within one test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aAfterMillis));
        return Files.readAllLines(mLine.toPath());
    }

    @Test
    public void controlsSendTheirBytesAndRepeats() throws Exception {
        assertEquals(CONTROLS, configure(CONTROLS).getString("controls"));
        Bundle got = mClient.get(Constants.TYPE_RS232, 0);
        assertEquals(9600, got.getInt("baudrate"));
        assertEquals(1, got.getInt("repeatCount"));
        assertEquals(50, got.getInt("repeatInterval"));

        // Control 1 takes the default repeat: once more 50 ms later.
        assertEquals("1", control("1"));
        // Control 1 sends at 0 ms and once more at 50 ms, so at 49 ms only the first send has gone
        // out.
        assertEquals(List.of("0AFF"), sent(49));
        assertEquals(List.of("0AFF", "0AFF"), sent(1));

        assertEquals("2", control("2"));
        // Control 2 sends at once and again at each 100 ms step. A repeat count of 2 gives three
        // sends in all, the last at 200 ms.
        assertEquals(List.of("0AFF", "0AFF", "7F01"), sent(99));
        assertEquals(List.of("0AFF", "0AFF", "7F01", "7F01"), sent(1));
        assertEquals(List.of("0AFF", "0AFF", "7F01", "7F01", "7F01"), sent(1000));

        assertEquals("Not found", control("9"));
        // An unknown id answers "Not found" and sends nothing.
        assertEquals(5, sent(1000).size());
    }

    @Test
    public void badCommandsSendNothing() throws Exception {
        // An odd-length command fails to convert.
        configure("[{\"id\":\"3\",\"command\":\"ABC\"}]");
        // With no valid command, the result has no control key.
        assertEquals(null, control("3"));
        // Controls that do not parse leave the table empty.
        configure("{oops");
        assertEquals("Not found", control("3"));
        assertEquals(List.of(), sent(1000));
        // A post with no controls sets the baud rate alone.
        Bundle data = new Bundle();
        data.putString("baudrate", "19200");
        assertEquals("19200", mClient.post(Constants.TYPE_RS232, 0, data)[0].getString("baudrate"));
        assertEquals(19200, mClient.get(Constants.TYPE_RS232, 0).getInt("baudrate"));
    }

    @Test
    public void destroyingTheServiceReleasesThePort() throws Exception {
        configure(CONTROLS);
        assertEquals("2", control("2"));
        mService.onDestroy();
        // Only the immediate send of control 2 reached the file, and its two repeats were dropped
        // with the port.
        assertEquals(List.of("7F01"), sent(1000));
    }
}
