/*
 * Stand-in for Twilio's native media engine and video cloud, which cannot run on the JVM: a
 * Robolectric shadow (see robolectric.properties). Robolectric turns the SDK's native methods into
 * no-ops; these shadows do what the engine would, so that the SDK's own Java code runs around them.
 */
package com.twilio.video;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The room in the cloud: connecting joins it with the remote participants of remoteIdentities
 * (none unless a test adds them), with the tracks of the options published; disconnecting leaves
 * it. Events arrive through the room's own listener proxy, posted, as the engine posts them.
 */
@DoNotInstrument
@Implements(Room.class)
public class ShadowRoom {
    /** The identities of the remote participants already in a room when it is joined. */
    public static final List<String> remoteIdentities = new CopyOnWriteArrayList<>();
    @RealObject
    private Room room;
    private Room.Listener listenerProxy;
    private Handler handler;

    @Implementation
    protected long nativeConnect(ConnectOptions options, Room.Listener listenerProxy, StatsListener statsListener,
                                 RtcStatsAdapter rtcStatsAdapter, long mediaFactoryHandle, Handler handler) {
        this.listenerProxy = listenerProxy;
        this.handler = handler;
        handler.post(() -> {
            ArrayList<LocalAudioTrackPublication> audio = new ArrayList<>();
            for (LocalAudioTrack track : options.getAudioTracks()) {
                audio.add(new LocalAudioTrackPublication("MT" + UUID.randomUUID(), track, TrackPriority.STANDARD, 1));
            }
            ArrayList<LocalVideoTrackPublication> video = new ArrayList<>();
            for (LocalVideoTrack track : options.getVideoTracks()) {
                video.add(new LocalVideoTrackPublication("MT" + UUID.randomUUID(), track, TrackPriority.STANDARD, 1));
            }
            LocalParticipant participant = new LocalParticipant(1, "PA" + UUID.randomUUID(), "local", "",
                    audio, video, new ArrayList<>(), null, handler);
            ArrayList<RemoteParticipant> remote = new ArrayList<>();
            for (String identity : remoteIdentities) {
                remote.add(new RemoteParticipant(identity, "PA" + UUID.randomUUID(), new ArrayList<>(),
                        new ArrayList<>(), new ArrayList<>(), handler, 0));
            }
            ReflectionHelpers.callInstanceMethod(room, "setConnected",
                    ClassParameter.from(String.class, "RM" + UUID.randomUUID()),
                    ClassParameter.from(String.class, ""),
                    ClassParameter.from(String.class, options.getRoomName()),
                    ClassParameter.from(String[].class, new String[0]),
                    ClassParameter.from(LocalParticipant.class, participant),
                    ClassParameter.from(List.class, remote));
            listenerProxy.onConnected(room);
        });
        return 1;
    }

    @Implementation
    protected void nativeDisconnect(long nativeRoomDelegate) {
        handler.post(() -> listenerProxy.onDisconnected(room, null));
    }
}
