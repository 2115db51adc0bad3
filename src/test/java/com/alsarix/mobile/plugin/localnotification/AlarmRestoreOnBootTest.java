/*
 * Seeds the LocalNotification preferences with two well-formed stored alarms and two malformed
 * entries, then sends BOOT_COMPLETED to the app's own package. Through the shadow AlarmManager it
 * checks that only the good alarms were scheduled, with their trigger times and intervals. It then
 * fires the one-shot alarm and reads the posted notification, which takes the path through
 * AlarmReceiver.
 */
package com.alsarix.mobile.plugin.localnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvera.trialmaxapp.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Stored local notifications are scheduled again at boot, and a restored alarm posts its
 * notification when it fires.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRestoreOnBootTest {

    /**
     * Serializes one alarm in the stored format AlarmOptions.parseOptions reads: a one-element
     * JSON array holding the option object.
     */
    private static String stored(long time, int id, String title, String content, String ticker, boolean daily) throws Exception {
        return new JSONArray().put(new JSONObject().put("time", time).put("notificationId", id).put("title", title)
                .put("content", content).put("ticker", ticker).put("repeatDaily", daily)).toString();
    }

    @Test
    public void storedAlarmsAreRestoredAndMalformedOnesSkipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long evening = System.currentTimeMillis() + 3_600_000;
        long tomorrow = System.currentTimeMillis() + 86_400_000;
        // "broken" lacks the required time and notificationId, and "garbage" is not JSON; the
        // count of two below shows both are skipped without stopping the restore of the others.
        app.getSharedPreferences("LocalNotification", 0).edit()
                .putString("pills", stored(evening, 11, "Take your pills", "Evening dose", "Pills due", true))
                .putString("broken", "[{\"title\":\"no time\"}]")
                .putString("garbage", "not json")
                .putString("diary", stored(tomorrow, 12, "Diary", "Fill in today's diary", "Diary due", false))
                .commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Runs the queued broadcast delivery on the main looper so the boot intent is handled
        // before the alarms are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The test does not rely on the order the alarms were scheduled in; the pills alarm is the
        // one due at the evening time, the diary alarm the other.
        ScheduledAlarm pills = alarms.get(0).getTriggerAtMs() == evening ? alarms.get(0) : alarms.get(1);
        ScheduledAlarm diary = alarms.get(0) == pills ? alarms.get(1) : alarms.get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, pills.getIntervalMs());
        assertEquals(tomorrow, diary.getTriggerAtMs());
        // A one-shot alarm set with AlarmManager.set reports an interval of 0, unlike the daily
        // repeating one.
        assertEquals(0, diary.getIntervalMs());

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(diary);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
        assertEquals("Diary", shadowOf(notification).getContentTitle());
        assertEquals("Fill in today's diary", shadowOf(notification).getContentText());
        assertEquals("Diary due", notification.tickerText);
        assertEquals(R.mipmap.icon_notif, notification.getSmallIcon().getResId());
    }
}
