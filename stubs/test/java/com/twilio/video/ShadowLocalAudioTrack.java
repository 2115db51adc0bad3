/*
 * Stand-in for Twilio's native media engine and video cloud, which cannot run on the JVM: a
 * Robolectric shadow (see robolectric.properties). Robolectric turns the SDK's native methods into
 * no-ops; these shadows do what the engine would, so that the SDK's own Java code runs around them.
 */
package com.twilio.video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * The enabled state that the engine keeps for a local audio track.
 */
@DoNotInstrument
@Implements(LocalAudioTrack.class)
public class ShadowLocalAudioTrack {
    private boolean enabled;

    @Implementation
    protected boolean isEnabled() {
        return enabled;
    }

    @Implementation
    protected void enable(boolean enabled) {
        this.enabled = enabled;
    }
}
