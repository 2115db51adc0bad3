/*
 * Stand-in for Twilio's native media engine and video cloud, which cannot run on the JVM: a
 * Robolectric shadow (see robolectric.properties). Robolectric turns the SDK's native methods into
 * no-ops; these shadows do what the engine would, so that the SDK's own Java code runs around them.
 */
package com.twilio.video;

import android.content.Context;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

/**
 * The media factory without EGL or a native engine: it hands out local audio tracks.
 */
@DoNotInstrument
@Implements(MediaFactory.class)
public class ShadowMediaFactory {

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected static MediaFactory instance(Object owner, Context context) {
        return ReflectionHelpers.callConstructor(MediaFactory.class);
    }

    @Implementation
    protected LocalAudioTrack createAudioTrack(Context context, boolean enable, AudioOptions audioOptions, String name) {
        LocalAudioTrack track = new LocalAudioTrack(1, name, UUID.randomUUID().toString(), enable, context);
        track.enable(enable);
        return track;
    }

    @Implementation
    protected long getNativeMediaFactoryHandle() {
        return 1;
    }

    @Implementation
    protected void release(Object owner) {
    }
}
