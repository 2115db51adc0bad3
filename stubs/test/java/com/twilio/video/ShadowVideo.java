/*
 * Stand-in for Twilio's native media engine and video cloud, which cannot run on the JVM: a
 * Robolectric shadow (see robolectric.properties). Robolectric turns the SDK's native methods into
 * no-ops; these shadows do what the engine would, so that the SDK's own Java code runs around them.
 */
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Video.connect without the native library: the room given in the options is joined with its
 * access token. The last token and room name are kept for the tests.
 */
@DoNotInstrument
@Implements(Video.class)
public class ShadowVideo {
    public static volatile String lastAccessToken;
    public static volatile String lastRoomName;

    @Implementation
    protected static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        lastAccessToken = connectOptions.getAccessToken();
        lastRoomName = connectOptions.getRoomName();
        Room room = new Room(context.getApplicationContext(), connectOptions.getRoomName(), new Handler(Looper.myLooper()), roomListener);
        room.connect(connectOptions);
        return room;
    }
}
