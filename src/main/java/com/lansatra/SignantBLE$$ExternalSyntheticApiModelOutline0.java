/*
 * Provides one static factory that returns a new NotificationChannel built from the given id, name
 * and importance.
 */
package com.lansatra;

import android.app.NotificationChannel;

public final class SignantBLE$$ExternalSyntheticApiModelOutline0 {

    // Wraps the API 26 NotificationChannel constructor
    public static NotificationChannel m
                                (String id,CharSequence name, int importance) {
        return new NotificationChannel (id, name, importance);
    }
}
