package com.alsarix.mobile.plugin.localnotification;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options of one stored alarm. The stored value is a JSON array whose first element is an
 * object: {"time": ms since the epoch, "title": "...", "content": "...", "ticker": "...",
 * "notificationId": int, "repeatDaily": boolean}; time and notificationId are required.
 */
public class AlarmOptions {

    private boolean repeatDaily;
    private String alarmTitle;
    private String alarmContent;
    private String alarmTicker;
    private int notificationId;
    private final Calendar cal = Calendar.getInstance();

    public void parseOptions(JSONArray options) throws JSONException {
        JSONObject object = options.getJSONObject(0);
        cal.setTimeInMillis(object.getLong("time"));
        notificationId = object.getInt("notificationId");
        alarmTitle = object.optString("title");
        alarmContent = object.optString("content");
        alarmTicker = object.optString("ticker");
        repeatDaily = object.optBoolean("repeatDaily");
    }

    public boolean isRepeatDaily() {
        return repeatDaily;
    }

    public String getAlarmTitle() {
        return alarmTitle;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public String getAlarmTicker() {
        return alarmTicker;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public Calendar getCal() {
        return cal;
    }
}
