/*
 * Turns a fired alarm intent into a notification. It makes sure the notification channel exists,
 * builds an auto-cancelling notification from the intent's extras with the app's small icon, and
 * posts it under the alarm's notification id.
 */
package com.alsarix.mobile.plugin.localnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evvera.trialmaxapp.R;

/**
 * Posts the notification of an alarm set by AlarmHelper.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "LocalNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on; creating a channel whose id already exists does not
        // add a second one, so it is done on every receive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon_notif)
                .setContentTitle(intent.getStringExtra(AlarmHelper.TITLE))
                .setContentText(intent.getStringExtra(AlarmHelper.CONTENT))
                .setTicker(intent.getStringExtra(AlarmHelper.TICKER))
                .setAutoCancel(true);
        // Posting under the alarm's id means a later alarm with the same id replaces the shown
        // notification; a missing id extra falls back to 0.
        notificationManager.notify(intent.getIntExtra(AlarmHelper.NOTIFICATION_ID, 0), builder.build());
    }
}
