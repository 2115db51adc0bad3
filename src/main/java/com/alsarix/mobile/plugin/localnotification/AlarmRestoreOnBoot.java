/*
 * Re-creates notification alarms from every entry kept in the "LocalNotification" shared
 * preferences when this receiver gets a broadcast. Each stored value is parsed as a JSON array
 * into AlarmOptions, whose fields are then passed to AlarmHelper.addAlarm.
 */
package com.alsarix.mobile.plugin.localnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmRestoreOnBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Each entry here holds one saved alarm's options as a JSON array string; the key is used
        // only to read that value back.
        SharedPreferences activeNotis = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
        
        // Restore all stored notifications upon reboot.

        for(String key : activeNotis.getAll().keySet()) {
            JSONArray options;
            try {
                AlarmHelper alarmHelper = new AlarmHelper(context);
                options = new JSONArray(activeNotis.getString(key, ""));
                AlarmOptions alarmOptions = new AlarmOptions();
                // The getters used below return meaningful values only after this call has filled
                // the options from the array.
                alarmOptions.parseOptions(options);

                alarmHelper.addAlarm(alarmOptions.isRepeatDaily(), 
                    alarmOptions.getAlarmTitle(), 
                    alarmOptions.getAlarmContent(),
                    alarmOptions.getAlarmTicker(),
                    alarmOptions.getNotificationId(),
                    alarmOptions.getCal());
            } catch (JSONException e) {
                // A value that fails to parse is logged and skipped, so the loop still re-adds the
                // remaining stored alarms.
                Log.d("LocalNotification", 
                    "AlarmRestoreOnBoot: Error while restoring alarm details after reboot: " +
                    e.toString());
            }
            Log.d("LocalNotification", "AlarmRestoreOnBoot: Successfully restored alarms upon reboot");
        }
    }
}
