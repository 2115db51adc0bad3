/*
 * Drives the video call the web page starts: SignantTeleHealth.joinRoom through AppHost starts
 * LauncherActivity, which asks for TelehealthVideoActivity for a result. The test builds each
 * activity itself from the recorded intents, waits for the shadowed room to connect, then hands
 * the call screen's result back to LauncherActivity with receiveResult, as the system would. The
 * plugin callback then gets JSON with errorCode and logEntries. RoomServer issues room tokens and
 * records the authorizations it receives. Separate tests call TrialMaxCallCredentialsProvider,
 * TimeoutManager and CallState directly. The helpers must run in order: joinRoom, then startCall,
 * then finishCall, because each reads the fields the previous one set.
 */
package com.zalnofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageButton;

import com.evvera.trialmaxapp.AppHost;
import com.twilio.video.Room;
import com.twilio.video.ShadowRoom;
import com.twilio.video.ShadowVideo;
import com.zalnofen.video_call.R;
import com.zalnofen.video_call.integration.model.TelehealthStartConfiguration;
import com.zalnofen.video_call.ui.CallState;
import com.zalnofen.video_call.ui.TelehealthVideoActivity;
import com.zalnofen.video_call.ui.TelehealthViewModel;
import com.zalnofen.video_call.video.model.VideoCallData;
import com.zalnofen.video_call.video.networking.ErrorType;
import com.zalnofen.video_call.video.networking.ServiceCallCallback;
import com.zalnofen.video_call.video.networking.TrialMaxCallCredentialsProvider;
import com.zalnofen.video_call.video.timeout.MonitorReference;
import com.zalnofen.video_call.video.timeout.TimeoutManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.DeviceCamera;
import stubs.RoomServer;

/**
 * The video call from the web app: SignantTeleHealth.joinRoom, LauncherActivity, the call screen,
 * and the result relayed back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private Application app;
    private RoomServer server;
    private AppHost host;
    private AppHost.Callback callback;
    /**
     * Set by joinRoom and used by startCall and finishCall; startCall and finishCall fail if
     * joinRoom did not run first.
     */
    private ActivityController<LauncherActivity> launcher;
    private ActivityController<TelehealthVideoActivity> call;
    /**
     * Kept so finishCall can hand the result back against the same intent the launcher asked with.
     */
    private Intent callIntent;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new RoomServer();
        DeviceCamera.addFrontCamera(app);
        // remoteIdentities is static and outlives each test, so it is emptied here and every test
        // starts with no remote participants unless it adds some.
        ShadowRoom.remoteIdentities.clear();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Closes the room server after each test.
        server.close();
    }

    /**
     * Builds a three-part token: base64url without padding of a fixed header and of claims
     * carrying the given exp in epoch seconds, plus a fixed third part.
     */
    private static String jwt(long expSeconds) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"patient-7\",\"exp\":" + expSeconds + "}";
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    private static String validJwt() {
        // Expires one hour ahead: at 1,700,000,000 seconds this gives exp 1,700,003,600.
        return jwt(System.currentTimeMillis() / 1000 + 3600);
    }

    /** joinRoom through the host, then LauncherActivity as the system starts it. */
    private void joinRoom(JSONObject parameters) {
        callback = host.execute("SignantTeleHealth", "joinRoom", parameters);
        // The host starts LauncherActivity asynchronously, so the test waits for the start;
        // getNextStartedActivity then consumes that intent to build the activity.
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        launcher = Robolectric.buildActivity(LauncherActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Starts the call screen that LauncherActivity asked for, and waits for the room. */
    private void startCall() {
        // The launcher's request for the call screen; its intent builds TelehealthVideoActivity
        // and is kept for finishCall.
        ShadowActivity.IntentForResult request = shadowOf(launcher.get()).getNextStartedActivityForResult();
        callIntent = request.intent;
        call = Robolectric.buildActivity(TelehealthVideoActivity.class, callIntent).setup();
    }

    /** joinRoom with a valid token, then the call screen, until its room is connected. */
    private void connectedCall(String token) throws Exception {
        grantCameraAndMicrophone();
        // Cleared so the wait below sees only this call's room name.
        ShadowVideo.lastRoomName = null;
        joinRoom(parameters(token));
        startCall();
        // Waits up to 10 s for the activity's room field to exist and reach CONNECTED.
        AppHost.waitFor(() -> ShadowVideo.lastRoomName != null && room() != null
                && room().getState() == Room.State.CONNECTED, 10000);
    }

    private Room room() {
        return ReflectionHelpers.getField(call.get(), "room");
    }

    /** The call screen's result goes back to LauncherActivity, as the system delivers it. */
    private JSONObject finishCall() throws Exception {
        AppHost.waitFor(() -> call.get().isFinishing(), 10000);
        // Passes the finished call screen's result code and data to the launcher, then awaits the
        // plugin answer that this triggers.
        shadowOf(launcher.get()).receiveResult(callIntent, shadowOf(call.get()).getResultCode(), shadowOf(call.get()).getResultIntent());
        return resultOf(callback.await());
    }

    private static JSONObject resultOf(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject json = new JSONObject(result.getMessage());
        // Every answer, success or failure, must carry logEntries.
        assertTrue(json.has("logEntries"));
        return json;
    }

    private JSONObject parameters(String token) throws Exception {
        JSONObject parameters = new JSONObject().put("URL", server.url());
        // A null token leaves out the "token" key entirely, the case noTokenGivesNoTokenFetch
        // relies on.
        return token == null ? parameters : parameters.put("token", token);
    }

    private void grantCameraAndMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void callEndedWithTheEndButtonGivesOk() throws Exception {
        String token = validJwt();
        connectedCall(token);

        // The patient token reaches the room server as a bearer authorization.
        assertEquals("Bearer " + token, server.authorizations.get(0));
        // The room joined is the one the server issued for the access token the video SDK
        // received, so a token from elsewhere would fail here.
        assertEquals(server.issued.get(ShadowVideo.lastAccessToken), ShadowVideo.lastRoomName);

        call.get().findViewById(R.id.connectActionFab).performClick();
        assertEquals("OK", finishCall().getString("errorCode"));
        assertCallAudioFocusGivenUp();
    }

    /** The focus request the call screen took is the one given up. */
    private void assertCallAudioFocusGivenUp() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        // Identity, not equality: the request given up must be the call screen's own
        // audioFocusRequest object.
        assertSame(ReflectionHelpers.getField(call.get(), "audioFocusRequest"), shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void backDuringCallRestoresAudio() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        connectedCall(validJwt());
        // During the call the audio mode is in-communication; after finishing it must be back to
        // normal.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        call.get().onBackPressed();
        assertEquals("OK", finishCall().getString("errorCode"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertCallAudioFocusGivenUp();
    }

    @Test
    public void everyParticipantAlreadyInTheRoomIsCounted() throws Exception {
        // Both participants are present before the call connects, so the count must include
        // participants already in the room.
        ShadowRoom.remoteIdentities.add("doctor");
        ShadowRoom.remoteIdentities.add("nurse");
        connectedCall(validJwt());

        TelehealthViewModel model = ReflectionHelpers.getField(call.get(), "telehealthViewModel");
        assertEquals(Integer.valueOf(2), model.getTotalRemoteParticipants().getValue());
    }

    @Test
    public void recreatedLauncherStartsNoSecondCall() throws Exception {
        grantCameraAndMicrophone();
        joinRoom(parameters(validJwt()));
        // The first for-result start from the launcher is the call screen; reading it removes it
        // from the queue.
        assertEquals(TelehealthVideoActivity.class.getName(),
                shadowOf(launcher.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Recreate destroys and rebuilds LauncherActivity; a second start of the call screen would
        // show up as the next for-result start.
        launcher.recreate();
        // Only joinRoom's own start of LauncherActivity is left.
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(launcher.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void tokenRequestWhileARetryIsPendingStartsNoSecondCall() throws Exception {
        // The first token request is answered with a server error.
        server.serverErrors = 1;
        TrialMaxCallCredentialsProvider provider =
                new TrialMaxCallCredentialsProvider(new TelehealthStartConfiguration(validJwt(), server.url()));
        List<VideoCallData> tokens = new CopyOnWriteArrayList<>();
        // Collects delivered tokens; any error fails the test at once.
        ServiceCallCallback<VideoCallData> callback = new ServiceCallCallback<VideoCallData>() {
            @Override
            public void onSuccess(VideoCallData data) {
                tokens.add(data);
            }

            @Override
            public void onError(ErrorType errorType) {
                throw new AssertionError(errorType.toString());
            }
        };
        provider.fetchVideoToken(callback);
        // The 500 reaches the main looper; handling it starts the retry.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 5 ms, for up to 10 s, until the error response has been posted to the main
        // looper.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Runs only that one task, so the retry is started but its answer is not yet handled when
        // the second fetch comes.
        shadowOf(Looper.getMainLooper()).runOneTask();

        provider.fetchVideoToken(callback);
        AppHost.waitFor(() -> !tokens.isEmpty(), 10000);
        // Gives a second answer time to arrive and runs everything posted. Two authorizations (the
        // failed one and the retry) and one token show that the second fetch started no request of
        // its own.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.authorizations.size());
        assertEquals(1, tokens.size());
    }

    @Test
    public void restartedTimeoutFiresOnceAfterItsFullDelay() {
        // Runs on the main dispatcher, so its delays follow the main looper's clock, which idleFor
        // advances.
        TimeoutManager timeouts = new TimeoutManager(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()));
        List<String> fired = new ArrayList<>();
        timeouts.setTimeoutCallback((state, tag) -> {
            fired.add(tag);
            return Unit.INSTANCE;
        });
        MonitorReference reference = timeouts.create("wifi");
        timeouts.start(reference, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        timeouts.cancel(reference);
        // Started at 0 ms, cancelled at 600 ms and restarted with 1000 ms, so it is due at 1600
        // ms, not at 1000 ms.
        timeouts.start(reference, 1000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // At 1200 ms nothing has fired yet.
        assertTrue(fired.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // At 1700 ms the timeout has fired exactly once, with the tag given to create.
        assertEquals(List.of("wifi"), fired);
    }

    @Test
    public void callStatesOfOneKindAreEqual() {
        // Two instances of the same state compare equal, while different states do not.
        assertEquals(new CallState.Disconnected(), new CallState.Disconnected());
        assertNotEquals(new CallState.Disconnected(), new CallState.Connecting());
    }

    @Test
    public void micToggleSwapsItsState() throws Exception {
        connectedCall(validJwt());
        Room room = room();
        // The volumeStatus button is the microphone toggle.
        ImageButton mic = call.get().findViewById(R.id.volumeStatus);

        mic.performClick();
        // Runs what the click posted before the icon and tracks are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_mic_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
        // Muting removes the local audio track rather than only disabling it; unmuting adds back
        // exactly one.
        assertTrue(room.getLocalParticipant().getLocalAudioTracks().isEmpty());

        mic.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertEquals(1, room.getLocalParticipant().getLocalAudioTracks().size());
    }

    @Test
    public void callLeftAlonePastItsTimeoutGivesSingleParticipant() throws Exception {
        connectedCall(validJwt());

        // No remote participant ever joins (the list was cleared in setUp), so advancing 15
        // minutes of looper time passes the call's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals("TelehealthErrorSingleParticipant", finishCall().getString("errorCode"));
    }

    @Test
    public void roomServerRefusalGivesRoomServerError() throws Exception {
        grantCameraAndMicrophone();
        // exp 1000 epoch seconds is long past, so the room server refuses the token and issues no
        // room.
        joinRoom(parameters(jwt(1000)));
        startCall();

        assertEquals("TelehealthErrorRoomServer", finishCall().getString("errorCode"));
        assertTrue(server.issued.isEmpty());
    }

    @Test
    public void noNetworkGivesNoNetwork() throws Exception {
        grantCameraAndMicrophone();
        // A null active network makes the device look offline; the launcher answers at once and
        // finishes without a call screen, so the result is awaited without finishCall.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        joinRoom(parameters(validJwt()));

        assertEquals("TelehealthErrorNoNetwork", resultOf(callback.await()).getString("errorCode"));
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void noTokenGivesNoTokenFetch() throws Exception {
        grantCameraAndMicrophone();
        joinRoom(parameters(null));

        // With no token key, the answer comes straight from the launcher.
        assertEquals("TelehealthErrorNoTokenFetch", resultOf(callback.await()).getString("errorCode"));
    }

    @Test
    public void deniedPermissionGivesUnknownError() throws Exception {
        joinRoom(parameters(validJwt()));
        // No permission was granted, so the launcher asks for exactly two, camera and microphone.
        String[] asked = shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);

        // Answers request code 43 with the camera denied and the microphone granted; the first log
        // entry names the camera.
        AppHost.answerPermissions(launcher.get(), 43, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        JSONObject result = resultOf(callback.await());
        assertEquals("TelehealthErrorUnknown", result.getString("errorCode"));
        assertEquals("CAMERA perm not granted", result.getJSONArray("logEntries").getJSONObject(0).getString("message"));
    }
}
