/*
 * Drives the CEC service and its boot receiver under Robolectric against a CecService for
 * /dev/cec0, whose power state the tests read back. Boot tests set the board property
 * ro.adapi.PCB, broadcast a boot action and check whether the service was started. Power tests
 * create the service, send display-state broadcasts, then let time pass and idle the main looper
 * so due work runs before they read the TV's power. Every test starts from a TV in standby.
 */
package com.norrelio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.Display;

import com.norrelio.driver.libcec.CecService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NorreLioCecServiceTest {
    private static final String ACTION_DISPLAY_STATE_CHANGE = "android.hardware.display.action.GLOBAL_DISPLAY_STATE_CHANGE";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /** The TV behind /dev/cec0, as every CecService sees it. */
    private final CecService mTv = new CecService("/dev/cec0");

    @Before
    public void tvInStandby() {
        // Putting the shared TV back in standby before each test means any "on" a test sees can
        // only have come from the service.
        mTv.setPower("standby", false);
    }

    /**
     * Returns the next service start recorded for the application, or null when the receiver
     * started nothing. Idling the main looper first lets the broadcast be delivered.
     */
    private Intent bootStartsService(String pcb, String action) {
        SystemProperties.set("ro.adapi.PCB", pcb);
        mApp.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mApp).getNextStartedService();
    }

    @Test
    public void bootCompletedStartsCecServiceOnListedPcbsOnly() {
        // Each of these four boards must start NorreLioCecService on boot completed.
        for (String pcb : new String[] { "MBR-1100", "MBR-1100A", "XMP-6050", "XMP-6400" }) {
            Intent started = bootStartsService(pcb, Intent.ACTION_BOOT_COMPLETED);
            assertEquals(pcb, NorreLioCecService.class.getName(), started.getComponent().getClassName());
        }
        // An empty or unlisted PCB, or a locked-boot broadcast on a listed board, must start
        // nothing.
        assertNull(bootStartsService("", Intent.ACTION_BOOT_COMPLETED));
        assertNull(bootStartsService("XMP-7300", Intent.ACTION_BOOT_COMPLETED));
        assertNull(bootStartsService("XMP-6050", Intent.ACTION_LOCKED_BOOT_COMPLETED));
    }

    /**
     * A null state leaves the "state" extra out entirely rather than sending some default value.
     */
    private void displayState(Integer state) {
        Intent intent = new Intent(ACTION_DISPLAY_STATE_CHANGE);
        if (state != null) {
            intent.putExtra("state", state);
        }
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the given time pass, then idles the main looper so work that has come due runs before
     * the test reads the TV.
     */
    private static void sleep(long aMillis) throws InterruptedException {
        Thread.sleep(aMillis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tvPowerFollowsTheDisplay() throws Exception {
        ServiceController<NorreLioCecService> service = Robolectric.buildService(NorreLioCecService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // The TV is still in standby 1.5 s after creation and on by 2.5 s, so the start-up
        // power-on is sent between the two.
        sleep(1500);
        assertEquals("standby", mTv.getPower());
        sleep(1000);
        assertEquals("on", mTv.getPower());

        // Standby reaches the TV within 400 ms of STATE_OFF, much sooner than the start-up
        // power-on.
        displayState(Display.STATE_OFF);
        sleep(400);
        assertEquals("standby", mTv.getPower());

        // A missing state counts as on; an unknown one changes nothing.
        displayState(null);
        sleep(2400);
        assertEquals("on", mTv.getPower());
        // Putting the TV back in standby by hand is needed; otherwise the DOZE check could not
        // tell a sent command from the leftover on.
        mTv.setPower("standby", false);
        displayState(Display.STATE_DOZE);
        sleep(2400);
        assertEquals("standby", mTv.getPower());

        // Destroying the service must unregister its display receiver, which the empty receiver
        // list confirms.
        service.destroy();
        assertTrue(shadowOf(mApp).getReceiversForIntent(new Intent(ACTION_DISPLAY_STATE_CHANGE)).isEmpty());
    }

    @Test
    public void lastDisplayChangeWins() throws Exception {
        Robolectric.buildService(NorreLioCecService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        mTv.setPower("on", false);
        // On at creation, then off before its 2 s are up: only standby reaches the TV.
        displayState(Display.STATE_OFF);
        // Sleeping past the time the start-up on would have gone out shows it was dropped, not
        // merely late.
        sleep(2500);
        assertEquals("standby", mTv.getPower());
    }

    @Test
    public void connectionReportedWhileOnResendsOn() throws Exception {
        Robolectric.buildService(NorreLioCecService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        sleep(2400);
        assertEquals("on", mTv.getPower());
        // The TV answered the first command: the service sends on once more.
        mTv.setPower("standby", false);
        // Standby set by hand right after the first on is undone within another 2.4 s, so a second
        // on must have been sent.
        sleep(2400);
        assertEquals("on", mTv.getPower());
    }

    @Test
    public void cecDisabledSendsNothing() throws Exception {
        // With CEC disabled, the TV stays in standby 2.4 s after creation, later than the point at
        // which on is otherwise sent.
        SystemProperties.set("persist.sys.display.cecEnabled", "false");
        Robolectric.buildService(NorreLioCecService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        sleep(2400);
        assertEquals("standby", mTv.getPower());
    }
}
