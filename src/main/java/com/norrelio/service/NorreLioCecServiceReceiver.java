/*
 * Starts NorreLioCecService after boot, but only on boards whose ro.adapi.PCB property names one of
 * four listed models, and goes through ContextWrapper so the service runs as the current user
 * where possible.
 */
package com.norrelio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

public class NorreLioCecServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "NorreLioCecServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive, action " + action);

        // Any other action delivered to this receiver is only logged.
        if (isValidVersion() && Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Intent cecServiceIntent = new Intent(context, NorreLioCecService.class);
            Log.i(TAG, "start cec service");
            ContextWrapper.startService(context, cecServiceIntent);
        }
    }

    /**
     * An unset property reads as an empty string and matches nothing. The comparison is exact and
     * case-sensitive, so MBR-1100A has to be listed separately from MBR-1100.
     */
    private boolean isValidVersion() {
        final String PCB = SystemProperties.get("ro.adapi.PCB");
        if (PCB.equals("MBR-1100") ||
            PCB.equals("MBR-1100A") ||
            PCB.equals("XMP-6050") ||
            PCB.equals("XMP-6400")) {
            return true;
        }

        return false;
    }
}
