/*
 * Schedules a notification alarm: the title, content, ticker and notification id go as extras into
 * a broadcast intent for AlarmReceiver. That intent is wrapped in a PendingIntent keyed by the id
 * and handed to the system AlarmManager as a one-shot or daily repeating wall-clock wakeup alarm
 * at the calendar's time.
 */
package com.alsarix.mobile.plugin.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules a notification alarm; when it fires, AlarmReceiver posts the notification.
 */
public class AlarmHelper {

    /**
     * Extra keys shared with AlarmReceiver, which reads the same constants back from the fired
     * intent.
     */
    static final String TITLE = "ALARM_TITLE";
    static final String CONTENT = "ALARM_CONTENT";
    static final String TICKER = "ALARM_TICKER";
    static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    private final Context context;

    public AlarmHelper(Context context) {
        this.context = context;
    }

    /**
     * An alarm with the same notification id replaces the earlier one.
     */
    public void addAlarm(boolean repeatDaily, String title, String content, String ticker, int notificationId, Calendar cal) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra(TITLE, title)
                .putExtra(CONTENT, content)
                .putExtra(TICKER, ticker)
                .putExtra(NOTIFICATION_ID, notificationId);
        // The notification id doubles as the request code. A second alarm with the same id matches
        // the existing PendingIntent, so FLAG_UPDATE_CURRENT replaces its extras and the new alarm
        // replaces the old one rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (repeatDaily) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }
}
