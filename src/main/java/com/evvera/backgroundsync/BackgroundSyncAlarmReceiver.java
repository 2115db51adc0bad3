/*
 * Receives the background-sync alarm and forwards its intent to BackgroundSyncJobService. Doze
 * mode is only logged and never stops the enqueue.
 */
package com.evvera.backgroundsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class BackgroundSyncAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = BackgroundSyncAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Alarm For BG-Sync Received,Starting Work");

        if (isInDozeMode(context)) {
            Log.d(TAG, "Device is in Doze Mode, BG Sync Job will be Deferred !");
        }

        // This runs whether or not Doze is active, and the alarm intent and its extras are passed
        // on as is.
        BackgroundSyncJobService.enqueueJob(context, BackgroundSyncJobService.class, intent);

    }

    private boolean isInDozeMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The SDK check short-circuits first, since isDeviceIdleMode exists only from API 23 (M).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager.isDeviceIdleMode();
    }
}
