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
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import tvi.webrtc.VideoCapturer;
import tvi.webrtc.VideoSink;

/**
 * A local video track of the camera capturer, without starting the capture; its enabled state,
 * sinks and release.
 */
@DoNotInstrument
@Implements(LocalVideoTrack.class)
public class ShadowLocalVideoTrack extends ShadowVideoTrack {
    @RealObject
    private LocalVideoTrack track;
    private boolean enabled;
    private boolean released;

    @Implementation
    protected static LocalVideoTrack create(Context context, boolean enable, VideoCapturer videoCapturer,
                                            VideoFormat videoFormat, String name, MediaFactory mediaFactory) {
        LocalVideoTrack track = new LocalVideoTrack(1, enable, videoCapturer, videoFormat, null,
                name == null ? UUID.randomUUID().toString() : name, UUID.randomUUID().toString(), context, null, null);
        track.enable(enable);
        return track;
    }

    @Override
    @Implementation
    protected void addSink(VideoSink sink) {
        super.addSink(sink);
    }

    @Override
    @Implementation
    protected void removeSink(VideoSink sink) {
        super.removeSink(sink);
    }

    @Implementation
    protected boolean isEnabled() {
        return enabled;
    }

    @Implementation
    protected void enable(boolean enabled) {
        this.enabled = enabled;
    }

    @Implementation
    protected void release() {
        released = true;
        ReflectionHelpers.setField(track, "nativeLocalVideoTrackHandle", 0L);
    }

    @Implementation
    protected boolean isReleased() {
        return released;
    }
}
