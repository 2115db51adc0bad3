/*
 * Stand-in for Twilio's native media engine and video cloud, which cannot run on the JVM: a
 * Robolectric shadow (see robolectric.properties). Robolectric turns the SDK's native methods into
 * no-ops; these shadows do what the engine would, so that the SDK's own Java code runs around them.
 */
package com.twilio.video;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Publishing in the cloud: a published track comes back as a publication through the
 * participant's own listener proxy; a track already published is refused; unpublishing always
 * succeeds.
 */
@DoNotInstrument
@Implements(LocalParticipant.class)
public class ShadowLocalParticipant {
    @RealObject
    private LocalParticipant participant;

    @Implementation
    protected Participant.State nativeGetState(long handle) {
        return Participant.State.CONNECTED;
    }

    @Implementation
    protected boolean nativePublishAudioTrack(long handle, LocalAudioTrack track, LocalTrackPublicationOptions options, long trackHandle) {
        for (LocalAudioTrackPublication publication : participant.getLocalAudioTracks()) {
            if (publication.getLocalAudioTrack() == track) {
                return false;
            }
        }
        participant.localParticipantListenerProxy.onAudioTrackPublished(participant,
                new LocalAudioTrackPublication("MT" + UUID.randomUUID(), track, TrackPriority.STANDARD, 1));
        return true;
    }

    @Implementation
    protected boolean nativePublishVideoTrack(long handle, LocalVideoTrack track, LocalTrackPublicationOptions options, long trackHandle) {
        for (LocalVideoTrackPublication publication : participant.getLocalVideoTracks()) {
            if (publication.getLocalVideoTrack() == track) {
                return false;
            }
        }
        participant.localParticipantListenerProxy.onVideoTrackPublished(participant,
                new LocalVideoTrackPublication("MT" + UUID.randomUUID(), track, TrackPriority.STANDARD, 1));
        return true;
    }

    @Implementation
    protected boolean nativeUnpublishAudioTrack(long handle, long trackHandle) {
        return true;
    }

    @Implementation
    protected boolean nativeUnpublishVideoTrack(long handle, long trackHandle) {
        return true;
    }
}
