/*
 * Checks that the static helpers of the service package's ContextWrapper pass each activity start,
 * broadcast and service call to the matching as-user platform method with the current user. A
 * recording subclass of the platform ContextWrapper overrides those as-user methods, logs each
 * call with its user, and returns fixed results. The test then checks that those results come back
 * through the helpers unchanged and that the log matches the expected calls in order.
 */
package com.norrelio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContextWrapperTest {
    /** Records each platform call that reaches it and the user it was made for. */
    private static final class RecordingContext extends android.content.ContextWrapper {
        final List<String> calls = new ArrayList<>();

        RecordingContext() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * The user is shown as "as current user" only when it equals UserHandle.CURRENT. Any other
         * handle, null included, is appended as text, so a call made for the wrong user shows up
         * in the failed comparison.
         */
        private void record(String aCall, UserHandle aUser) {
            calls.add(aCall + (UserHandle.CURRENT.equals(aUser) ? " as current user" : " " + aUser));
        }

        @Override
        public void startActivityAsUser(Intent aIntent, UserHandle aUser) {
            record("startActivity", aUser);
        }

        @Override
        public void startActivityAsUser(Intent aIntent, Bundle aOptions, UserHandle aUser) {
            record("startActivity with options", aUser);
        }

        @Override
        public void sendBroadcastAsUser(Intent aIntent, UserHandle aUser) {
            record("sendBroadcast", aUser);
        }

        @Override
        public void sendStickyBroadcastAsUser(Intent aIntent, UserHandle aUser) {
            record("sendStickyBroadcast", aUser);
        }

        @Override
        public ComponentName startServiceAsUser(Intent aService, UserHandle aUser) {
            record("startService", aUser);
            // Returning the intent's own component lets the test check that startService hands the
            // platform's result back. It is non-null here because the test sets a class name on
            // the intent.
            return aService.getComponent();
        }

        @Override
        public boolean stopServiceAsUser(Intent aService, UserHandle aUser) {
            record("stopService", aUser);
            return true;
        }

        @Override
        public boolean bindServiceAsUser(Intent aService, ServiceConnection aConn, int aFlags, UserHandle aUser) {
            // The flags go into the log so the test can see that the value given to bindService, 5
            // in the test, reaches the platform unchanged.
            record("bindService flags " + aFlags, aUser);
            return true;
        }
    }

    @Test
    public void everyCallGoesToThePlatformAsTheCurrentUser() {
        // The helpers are only exercised after readyForCurrentUser reports true.
        assertTrue(ContextWrapper.readyForCurrentUser());
        RecordingContext context = new RecordingContext();
        // This component is what startService is expected to return through the recording
        // override.
        Intent intent = new Intent().setClassName("com.norrelio.driver", NorreLioCecService.class.getName());
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName aName, IBinder aService) {
            }

            @Override
            public void onServiceDisconnected(ComponentName aName) {
            }
        };

        ContextWrapper.startActivity(context, intent);
        ContextWrapper.startActivity(context, intent, new Bundle());
        ContextWrapper.sendBroadcast(context, intent);
        ContextWrapper.sendStickyBroadcast(context, intent);
        assertEquals(intent.getComponent(), ContextWrapper.startService(context, intent));
        assertTrue(ContextWrapper.stopService(context, intent));
        assertTrue(ContextWrapper.bindService(context, intent, conn, 5));

        // The list is compared in order, so each helper must make exactly one platform call, with
        // none skipped, repeated or reordered.
        assertEquals(List.of("startActivity as current user", "startActivity with options as current user",
                "sendBroadcast as current user", "sendStickyBroadcast as current user",
                "startService as current user", "stopService as current user",
                "bindService flags 5 as current user"), context.calls);
    }
}
