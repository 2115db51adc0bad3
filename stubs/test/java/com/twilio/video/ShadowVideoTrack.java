/*
 * Stand-in for Twilio's native media engine and video cloud, which cannot run on the JVM: a
 * Robolectric shadow (see robolectric.properties). Robolectric turns the SDK's native methods into
 * no-ops; these shadows do what the engine would, so that the SDK's own Java code runs around them.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import tvi.webrtc.VideoSink;

/**
 * The sinks of a video track, with no webrtc track behind it.
 */
@DoNotInstrument
@Implements(VideoTrack.class)
public class ShadowVideoTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    @Implementation
    protected void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    @Implementation
    protected void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Implementation
    protected List<VideoSink> getSinks() {
        return new ArrayList<>(sinks);
    }
}
