/*
 * Runs a one-to-one video call screen on top of the Twilio Video SDK, with call logic delegated to
 * TelehealthViewModel. onCreate picks call credentials from the intent extras, builds the view
 * model and observes its LiveData streams. Those observers drive the rest of the screen: mute
 * state, token results that lead to connectToRoom, participants joining or leaving, loading
 * dialogs, call status, environment checks and exit requests. Local video starts in the primary
 * view and moves to the thumbnail once the remote participant count is above zero, while remote
 * video takes over the primary view. Audio routing combines AudioSwitch device callbacks with
 * AudioManager mode and focus, which configureAudio sets at connect time and restores on exit.
 * onPause releases the local video track, onResume re-applies the stored state and reconnects when
 * needed, and onDestroy releases audio and video and then disconnects the room.
 */
package com.zalnofen.video_call.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider

import com.zalnofen.video_call.R
import com.zalnofen.video_call.integration.RESULT_BUNDLE_FIELD
import com.zalnofen.video_call.integration.TelehealthIntegrator
import com.zalnofen.video_call.integration.model.TelehealthExitCodes
import com.zalnofen.video_call.integration.model.TelehealthStartConfiguration
import com.zalnofen.video_call.video.AudioTrackManager
import com.zalnofen.video_call.video.CompanionCameraCapturer
import com.zalnofen.video_call.video.TrackCreator
import com.zalnofen.video_call.video.VideoTrackManager
import com.zalnofen.video_call.video.log.VideoCallLog
import com.zalnofen.video_call.video.log.VideoCallLogWrapper
import com.zalnofen.video_call.video.model.VideoCallData
import com.zalnofen.video_call.video.networking.CallCredentialsProvider
import com.zalnofen.video_call.video.networking.NetworkTrafficWrapperImpl
import com.zalnofen.video_call.video.networking.TelehealthCallOptions
import com.zalnofen.video_call.video.networking.TrialMaxCallCredentialsProvider
import com.zalnofen.video_call.video.networking.call_requirement_monitor.CallRequirementFactory
import com.zalnofen.video_call.video.networking.call_requirement_monitor.CallRequirementMonitor
import com.zalnofen.video_call.video.persistence.TelehealthPersistence
import com.zalnofen.video_call.video.persistence.TelehealthSharedPrefPersistence
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import com.twilio.video.AudioCodec
import com.twilio.video.ConnectOptions
import com.twilio.video.EncodingParameters
import com.twilio.video.G722Codec
import com.twilio.video.H264Codec
import com.twilio.video.LocalParticipant
import com.twilio.video.NetworkQualityLevel
import com.twilio.video.OpusCodec
import com.twilio.video.PcmaCodec
import com.twilio.video.PcmuCodec
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TrackPriority
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoCodec
import com.twilio.video.VideoTextureView
import com.twilio.video.VideoTrack
import com.twilio.video.VideoView
import com.twilio.video.Vp8Codec
import com.twilio.video.Vp9Codec

import tvi.webrtc.VideoSink

class TelehealthVideoActivity : AppCompatActivity() {

    /**
     * Holds the extras keys read by createCallCredentialProvider, the exit codes that callers
     * compare against, and factory intents that fill in either of the two credential key pairs.
     */
    companion object {
        // identifies location/type of tokens and server being passed
        private const val ARG_VIDEO_TOKEN = "arg_video_token"
        /**
         * Used together with ARG_VIDEO_TOKEN, and both must be non-empty for the token-and-server
         * credential path to be chosen.
         */
        private const val ARG_SERVER_URL = "arg_server_url"

        /**
         * These two keys form the fallback credential pair, which is checked only for null, unlike
         * the token pair, which must also be non-empty.
         */
        private const val ARG_ROOM_ID = "arg_room_id"
        private const val ARG_ACCESS_ID = "arg_access_id"

        /**
         * These are re-exported from TelehealthExitCodes, and getDataForFinish turns every code
         * other than TELEHEALTH_QUIT_NORMAL into an error on the shared result.
         */
        const val TELEHEALTH_QUIT_NORMAL = TelehealthExitCodes.TELEHEALTH_QUIT_NORMAL
        const val TELEHEALTH_QUIT_ROOM_SERVER_ERROR = TelehealthExitCodes.TELEHEALTH_QUIT_ROOM_SERVER_ERROR
        const val TELEHEALTH_QUIT_WIFI = TelehealthExitCodes.TELEHEALTH_QUIT_WIFI
        const val TELEHEALTH_QUIT_INACTIVE = TelehealthExitCodes.TELEHEALTH_QUIT_INACTIVE

        /**
         * No extras are added here, so onCreate leaves
         * TelehealthCallOptions.callCredentialsProvider as already set, and it must already be
         * non-null by then.
         */
        fun createIntent(context: Context): Intent = Intent(context, TelehealthVideoActivity::class.java)

        /**
         * The room id and token are stored under the fallback keys, and onCreate turns them into a
         * FixedCallCredentialsProvider.
         */
        fun createIntent(context: Context, callData: VideoCallData): Intent {
            val bundle = Bundle()
            bundle.putString(ARG_ROOM_ID, callData.roomId)
            bundle.putString(ARG_ACCESS_ID, callData.token)

            return createIntent(context).apply { putExtras(bundle) }
        }

        /**
         * The JWT and server URL take precedence over the room pair whenever both are non-empty.
         */
        fun createIntent(context: Context, jwtToken: String, serverUrl: String): Intent {
            val bundle = Bundle()
            bundle.putString(ARG_VIDEO_TOKEN, jwtToken)
            bundle.putString(ARG_SERVER_URL, serverUrl)

            return createIntent(context).apply { putExtras(bundle) }
        }

        private const val TAG = "TelehealthVideoActivity"
    }

    /**
     * This wrapper receives the mute, cleanup and participant events from this activity, while the
     * view model is given its own separate instance.
     */
    private val videoCallLogWrapper: VideoCallLog = VideoCallLogWrapper()

    // Twilio handlers
    private lateinit var audioTrackManager: AudioTrackManager
    private lateinit var videoTrackManager: VideoTrackManager
    private lateinit var telehealthPersistence: TelehealthPersistence
    /**
     * Set from CallState.Connected and cleared in onDestroy; the track managers accept it as
     * nullable in publishTo and unPublish, so this can be null before the connection is made.
     */
    private var localParticipant: LocalParticipant? = null
    /**
     * Assigned twice: once from the return value of Video.connect, and again from the room carried
     * by CallState.Connected. onResume and the connect button both read its state.
     */
    private var room: Room? = null

    /**
     * Holds the device last passed to audioSwitch.selectDevice. handleAudioDeviceChanges compares
     * it by name, and requestAudioFocus activates AudioSwitch only when it is non-null.
     */
    private var selectedAudioDevice: AudioDevice? = null
    private lateinit var audioSwitch: AudioSwitch

    /**
     * Lazy, so the capturer is created on first use, which is the VideoTrackManager construction
     * in onCreate; it is also asked which camera is in use so the views can be mirrored.
     */
    private val cameraCapturerCompat: CompanionCameraCapturer by lazy { CompanionCameraCapturer(this) }
    /**
     * Points to the view that currently shows the local preview, either primaryVideoView or
     * thumbnailVideoView; unMuteVideo renders into whichever it holds.
     */
    private lateinit var localVideoView: VideoSink

    // Video Views
    private lateinit var primaryVideoView: VideoView
    private lateinit var thumbnailVideoView: VideoTextureView

    // Controls
    private lateinit var videoStatus: ImageButton
    private lateinit var volumeStatus: ImageButton

    // Avatar when video is off
    private lateinit var avatar: View
    private lateinit var primaryVideoAvatar: View

    /**
     * Shown only while the room is reconnecting, or when a background state other than NotLoading,
     * LoadingReconnect or WaitingForWifi arrives.
     */
    private lateinit var reconnectingProgressBar: ProgressBar

    /**
     * Its icon switches between end-call and start-call, and connectActionClickListener decides on
     * each tap whether it starts a connection or disconnects.
     */
    private lateinit var connectActionFab: ImageButton
    /**
     * Event lines are prepended here by logCallEvent; the view is hidden in onCreate but still
     * keeps receiving entries.
     */
    private lateinit var callEventLog: LinearLayout

    // dialogs
    private var progressDialog: ProgressDialog? = null
    /**
     * Shown while the view model reports WaitingForWifi and cleared on NotLoading or any unlisted
     * state.
     */
    private var wifiDialog: ProgressDialog? = null
    private var networkErrorDialog: Dialog? = null

    // restored on destroy when set
    private var savedScreenOrientation: Int? = null

    /**
     * Built with the Wi-Fi requirement from TelehealthCallOptions and handed to the view model,
     * which reports results through environmentStatus.
     */
    private lateinit var callRequirementMonitor: CallRequirementMonitor

    /**
     * Holds the result of the last focus request; handleAudioDeviceChanges activates a newly
     * chosen device only when this equals AUDIOFOCUS_REQUEST_GRANTED.
     */
    private var audioFocusStatus: Int? = null
    /**
     * Kept so that, on API 26 and later, the same request object can be passed to
     * abandonAudioFocusRequest.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var disconnectedFromOnDestroy: Boolean = false

    private lateinit var telehealthViewModel: TelehealthViewModel
    /**
     * Identity of the single remote participant being displayed; removeRemoteParticipant ignores
     * leave events from any other identity.
     */
    private var participantIdentity: String? = null

    private var connectedToRemoteParticipant: Boolean = false

    /**
     * The order matters here. Persistence must exist before VideoTrackManager, which takes it as
     * an argument. The credential provider must be resolved before the view model factory needs
     * it. Observers are registered after the view model exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.telehealth_video_view)

        // ensures screen will remain on vs sleeping
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        avatar = findViewById(R.id.avatar)
        primaryVideoAvatar = findViewById(R.id.primaryVideoAvatar)

        volumeStatus = findViewById(R.id.volumeStatus)
        videoStatus = findViewById(R.id.videoStatus)
        thumbnailVideoView = findViewById(R.id.thumbnailVideoView)
        reconnectingProgressBar = findViewById(R.id.reconnectingProgressBar)

        primaryVideoView = findViewById(R.id.primaryVideoView)
        connectActionFab = findViewById(R.id.connectActionFab)
        callEventLog = findViewById(R.id.callEventLog)

        // Also read later by the codec, subscription and encoding getters used in connectToRoom
        // and onResume.
        telehealthPersistence = TelehealthSharedPrefPersistence(this)

        // Create audio and video managers
        audioTrackManager = AudioTrackManager(this, TrackCreator())
        videoTrackManager = VideoTrackManager(this, cameraCapturerCompat, TrackCreator(), telehealthPersistence)
        // AudioSwitch starts here, so device callbacks can arrive before any call is connected and
        // before audio focus is held.
        enableAudioMonitoring()

        // check for credential information
        intent.extras?.let {
            // When extras exist, they overwrite the shared provider even if no key pair is
            // complete, which sets it to null. The extras must therefore carry one complete pair.
            TelehealthCallOptions.callCredentialsProvider = createCallCredentialProvider(it)
        }
        // Reading back from the shared options lets a provider set earlier, for intents without
        // extras, reach the factory.
        val callCredentialsProvider = TelehealthCallOptions.callCredentialsProvider

        callRequirementMonitor = CallRequirementFactory.createMonitor(this, TelehealthCallOptions.isWifiRequired)

        // ViewModelProvider calls this factory only when no view model exists yet for this
        // activity, so after a configuration change the existing view model and its dependencies
        // are kept.
        val viewModelProviderFactory = TelehealthViewModel.Factory(
            VideoCallLogWrapper(),
            callCredentialsProvider!!,
            networkTrafficWrapper = NetworkTrafficWrapperImpl(),
            callRequirementMonitor = callRequirementMonitor
        )

        telehealthViewModel = ViewModelProvider(this, viewModelProviderFactory)[TelehealthViewModel::class.java]

        // Every stream is observed with the activity as lifecycle owner, so these callbacks fire
        // only while the activity is at least started.
        telehealthViewModel.audioState.observe(this) { audioStatus ->
            handleAudioStateEvents(audioStatus)
        }

        telehealthViewModel.videoState.observe(this) { videoStatus ->
            handleVideoStateEvents(videoStatus)
        }

        telehealthViewModel.tokenState.observe(this) {
            handleTokenStateEvents(it)
        }

        // This flag mirrors the participant count, while the view placement logic reads
        // totalRemoteParticipants directly.
        telehealthViewModel.totalRemoteParticipants.observe(this) {
            connectedToRemoteParticipant = it > 0
        }

        telehealthViewModel.backgroundWorkState.observe(this) {
            handleBackgroundState(it)
        }

        telehealthViewModel.removedRemoteParticipant.observe(this) {
            removeRemoteParticipant(it)
        }

        telehealthViewModel.addedRemoteParticipant.observe(this) {
            addRemoteParticipant(it)
        }

        telehealthViewModel.exitState.observe(this) {
            handleExitRequest(it)
        }

        telehealthViewModel.callStatus.observe(this) {
            handleCallState(it)
        }

        telehealthViewModel.environmentStatus.observe(this) {
            handleEnvironmentState(it)
        }

        // local preview renders in the primary view until a participant joins
        localVideoView = primaryVideoView

        // Makes the hardware volume keys adjust the voice call stream instead of media volume.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL
        callEventLog.visibility = View.GONE
        // The audio and video buttons stay hidden until a Connected state arrives with a room.
        initializeUI()
    }

    /**
     * assign creds either from args or defined locally
     *
     * @param args - passed into activity from calling activity
     * @return call credential provider which is either TrialMax based or Basic or null if invalid arg values
     */
    private fun createCallCredentialProvider(args: Bundle): CallCredentialsProvider? {
        // Precedence works like this: if the bundle holds a non-empty token and server URL, the
        // TrialMax provider is returned even when a room pair is also present. Only after that is
        // the room pair tried, and null is returned when neither pair is complete.
        val jwt = args.getString(ARG_VIDEO_TOKEN)
        val server = args.getString(ARG_SERVER_URL)
        Log.d(TAG, "URL: $server")

        // use TrialMax creds
        if (!jwt.isNullOrEmpty() && !server.isNullOrEmpty()) {
            Log.d(TAG, "using TM")
            return TrialMaxCallCredentialsProvider(TelehealthStartConfiguration(jwt, server))
        }

        val access = args.getString(ARG_ACCESS_ID)
        val roomId = args.getString(ARG_ROOM_ID)

        // use basic creds
        if (access != null && roomId != null) {
            Log.d(TAG, "using basic")
            // Both values only need to be non-null here, with no emptiness check.
            return FixedCallCredentialsProvider(access, roomId)
        }

        Log.d(TAG, "using defined")
        // A null result reaches TelehealthCallOptions through onCreate and replaces any provider
        // set earlier.
        return null
    }

    /**
     * AudioSwitch calls back with the full device list and its own choice each time the set
     * changes. The log line shows this.audioDevices as the old list, because
     * handleAudioDeviceChanges replaces it only after comparing.
     */
    private fun enableAudioMonitoring() {

        // Use AudioSwitch for monitoring available audio devices
        audioSwitch = AudioSwitch(this)
        // Enables AudioSwitch's own logging, in addition to the events this class sends to
        // TelehealthIntegrator.
        audioSwitch.loggingEnabled = true
        audioSwitch.start { audioDevices, selectedAudioDevice ->
            logAudioSwitchEvent("Audio devices changed. New List: ${createDeviceListString(audioDevices)} " +
                    " Old List: ${createDeviceListString(this.audioDevices)}" +
                    "  Selected: $selectedAudioDevice"
            )

            // The speakerphone is captured once, from the first list that has one; if that list
            // held several, the last one in iteration order wins.
            if (speakerPhone == null) {
                audioDevices.forEach { device ->
                    if (device is AudioDevice.Speakerphone) {
                        speakerPhone = device
                    }
                }
            }

            // This decides the actual routing, which may differ from the device AudioSwitch
            // selected.
            handleAudioDeviceChanges(audioDevices, selectedAudioDevice)
        }
    }

    /**
     * Audio routing events go to the integrator's info log rather than to Logcat.
     */
    private fun logAudioSwitchEvent(event: String) {
        TelehealthIntegrator.appendInfoLog(TAG, event)
    }

    override fun onStart() {
        super.onStart()
        // Paired with sentToBackground in onStop so the view model can track foreground time.
        telehealthViewModel.broughtToForeground()
    }

    /**
     * onPause released the local video track, so the video mute state is re-applied to build and
     * publish a new track if video is on. A connection then starts when there is no room yet or
     * the room is disconnected.
     */
    override fun onResume() {
        super.onResume()

        // The value is null before the first emission, in which case neither branch runs.
        telehealthViewModel.videoState.value?.let {
            if (it == VideoState.UnMuted) {
                unMuteVideo()
            } else {
                muteVideo()
            }
        }

        // Encoding limits are re-read from persistence on every resume, so changed bitrate
        // settings reach an ongoing call.
        localParticipant?.setEncodingParameters(encodingParameters)
        syncMuteButtonState()

        updateConnectButtonState()

        room?.apply {
            // The progress bar is visible only in RECONNECTING; any other state hides it.
            reconnectingProgressBar.visibility = if (state != Room.State.RECONNECTING) View.GONE else View.VISIBLE
        }

        room?.apply {
            if (state == Room.State.DISCONNECTED) {
                startConnectionProcess()
            }
        }

        // On a first resume the room is null, so the block above is skipped and this line starts
        // the connection. For a CONNECTED or CONNECTING room, neither path runs.
        room ?: startConnectionProcess()
    }

    private fun updateConnectButtonState() {
        // Only an explicit Disconnected shows the start icon; a null status or any other state
        // shows the end-call icon.
        if (telehealthViewModel.callStatus.value is CallState.Disconnected) {
            showConnectOption()
        } else {
            showDisconnectOption()
        }
    }

    /**
     * Only video is unpublished and released before super; the audio track is left as it is.
     */
    override fun onPause() {
        videoTrackManager.unPublish(localParticipant)
        videoTrackManager.release()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // The view model is told the activity is no longer visible, matching broughtToForeground
        // in onStart.
        telehealthViewModel.sentToBackground()
    }

    /*
     * The initial state when there is no active conversation.
     */
    private fun initializeUI() {
        reconnectingProgressBar.visibility = View.GONE

        thumbnailVideoView.visibility = View.GONE
        avatar.visibility = View.GONE
        primaryVideoAvatar.visibility = View.GONE

        // The click handlers only ask the view model to change state; the icons change later
        // through the LiveData observers.
        connectActionFab.setOnClickListener(connectActionClickListener())
        videoStatus.setOnClickListener(localVideoClickListener())
        volumeStatus.setOnClickListener(muteClickListener())
        // Hidden until handleCallState receives Connected with a room and calls
        // showAudioVideoButtons.
        hideAudioVideoButtons()
    }

    /**
     * Back restores the audio settings and finishes with a normal quit, and the room is
     * disconnected later in onDestroy.
     */
    override fun onBackPressed() {
        configureAudio(false)
        exitActivity(TELEHEALTH_QUIT_NORMAL)
    }

    /**
     * Teardown order here: restore orientation, close dialogs, release audio and stop AudioSwitch,
     * release and destroy video, and disconnect the room last.
     */
    override fun onDestroy() {

        savedScreenOrientation?.let {
            requestedOrientation = it
        }

        // Dismissing shown dialogs before the activity goes away keeps their windows from
        // outliving it.
        progressDialog?.dismiss()
        wifiDialog?.dismiss()

        videoCallLogWrapper.audioCleanup()
        releaseAudio()

        // The audio track is unpublished and released by releaseAudio just above, before the
        // manager is destroyed.
        audioTrackManager.destroy()
        audioDevices.clear()
        selectedAudioDevice = null
        // Stops device monitoring so no further callbacks reach handleAudioDeviceChanges.
        audioSwitch.stop()

        videoCallLogWrapper.videoCleanup()
        releaseVideo()
        videoTrackManager.destroy()

        localParticipant = null

        room?.disconnect()
        disconnectedFromOnDestroy = true
        super.onDestroy()
    }

    /**
     * An Unacceptable state moves the local preview back and disconnects. Any other non-null state
     * starts a connection. A null state is only logged.
     */
    private fun handleEnvironmentState(state: EnvironmentState?) {

        logCallEvent("Env: ${state?.name}")

        state?.let {
            if (it == EnvironmentState.Unacceptable) {
                moveLocalVideoToPrimaryView()
                room?.disconnect()
            } else {
                startConnectionProcess()
            }
        }
    }

    /**
     * Holds the device list from the previous AudioSwitch callback. It is empty until the first
     * callback and is used to spot devices that have just appeared.
     */
    private var audioDevices: MutableList<AudioDevice> = ArrayList()
    /**
     * Substituted whenever the chosen device would be the earpiece, so calls use the loudspeaker
     * instead.
     */
    private var speakerPhone: AudioDevice? = null
    /**
     * Take a previous list of [Earpiece, Speakerphone] and a new list of [Earpiece, Speakerphone,
     * WiredHeadset]. findNewDevice returns WiredHeadset, its name differs from the saved one, so
     * it is selected. If the list only shrinks, nothing new is found and the selection becomes
     * null.
     */
    private fun handleAudioDeviceChanges(devices: List<AudioDevice>, audioDevice: AudioDevice?) {

        var newAudioDevice = audioDevice

        audioDevices.apply {
            if (isNotEmpty()) {
                // On the first callback the list is still empty, so AudioSwitch's own choice is
                // used instead of a diff.
                newAudioDevice = findNewDevice(devices)
            }
        }

        if (newAudioDevice is AudioDevice.Earpiece) {
            // If no speakerphone has been seen, this yields null.
            newAudioDevice = speakerPhone
        }

        logAudioSwitchEvent("saved: ${selectedAudioDevice?.name}, new: ${newAudioDevice?.name}")

        // Devices are compared by name, so a new instance with the same name counts as unchanged
        // and causes no re-selection.
        if (newAudioDevice?.name != selectedAudioDevice?.name) {
            selectedAudioDevice = newAudioDevice
            audioSwitch.selectDevice(selectedAudioDevice)
            // Without granted focus the device is only selected; requestAudioFocus activates it
            // later because selectedAudioDevice is then non-null.
            if (audioFocusStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioSwitch.activate()
            }
            logAudioSwitchEvent("device updated && activated")
        } else {
            logAudioSwitchEvent("same as old device")
        }
        // The stored list is replaced only after the comparison, so the next callback diffs
        // against this one.
        audioDevices.clear()
        audioDevices.addAll(devices)
    }

    /**
     * Each name is prefixed with a single space, so devices A and B give " A B".
     */
    private fun createDeviceListString(audioDevices: List<AudioDevice>): String {
        var value = ""
        audioDevices.forEach {
            value += " ${it.name}"
        }
        return value
    }

    /**
     * Returns the first entry, in the new list's order, that equals no previously stored device,
     * or null when every device was already known.
     */
    private fun findNewDevice(devices: List<AudioDevice>): AudioDevice? {
        val length = devices.size
        for (i in 0 until length) {
            if (!audioDevices.contains(devices[i])) {
                return devices[i]
            }
        }
        return null
    }

    private fun exitActivity(statusCode: Int) {
        // The result code is RESULT_OK for every exit, including errors; the actual outcome
        // travels in the result extra.
        setResult(RESULT_OK, getDataForFinish(statusCode))
        finish()
    }

    /**
     * This changes the shared TelehealthIntegrator.result in place. Take TELEHEALTH_QUIT_INACTIVE:
     * it sets error to mapResultCode of that code, while a normal quit clears error to null. The
     * same object is then placed in the intent.
     */
    private fun getDataForFinish(statusCode: Int): Intent {
        val result = Intent()

        TelehealthIntegrator.result.apply {
            if (statusCode != TELEHEALTH_QUIT_NORMAL) {
                error = TelehealthIntegrator.mapResultCode(statusCode)
            } else {
                error = null
            }

            result.putExtra(RESULT_BUNDLE_FIELD, TelehealthIntegrator.result)
        }

        return result
    }

    private fun showDisconnectOption() {
        connectActionFab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_end_call))
    }

    private fun showConnectOption() {
        connectActionFab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_start_video_call))
    }

    /**
     * Audio settings are restored before exiting. Error, ReconnectError and NO_WIFI all report
     * TELEHEALTH_QUIT_WIFI, Inactivity reports TELEHEALTH_QUIT_INACTIVE, and null or any other
     * state reports a normal quit.
     */
    private fun handleExitRequest(data: ExitState?) {

        configureAudio(false)

        when (data) {
            ExitState.Error,
            ExitState.ReconnectError,
            ExitState.NO_WIFI -> exitActivity(TELEHEALTH_QUIT_WIFI)

            ExitState.Inactivity -> exitActivity(TELEHEALTH_QUIT_INACTIVE)

            else -> exitActivity(TELEHEALTH_QUIT_NORMAL)
        }
    }

    private fun handleAudioStateEvents(audioState: AudioState) {
        // Any state other than Muted unmutes audio.
        if (audioState == AudioState.Muted) {
            muteAudio()
        } else {
            unMuteAudio()
        }
    }

    private fun handleVideoStateEvents(videoState: VideoState) {
        // For video the test is reversed: only UnMuted turns video on, and every other value mutes
        // it.
        if (videoState == VideoState.UnMuted) {
            unMuteVideo()
        } else {
            muteVideo()
        }
    }

    /**
     * Success starts the room connection, and Failure exits only when it carries an errorType. A
     * Failure without one, and any other state, is ignored here.
     */
    private fun handleTokenStateEvents(tokenState: TokenState) {
        if (tokenState is TokenState.Success) {
            connectToRoom(tokenState.roomName, tokenState.token)
        }

        if (tokenState is TokenState.Failure && tokenState.errorType != null) {
            exitActivity(TELEHEALTH_QUIT_ROOM_SERVER_ERROR)
        }
    }

    private fun handleBackgroundState(backgroundState: LoadingState?) {
        when (backgroundState) {
            // Clears all loading UI and nulls both dialog references, which lets a later
            // LoadingReconnect show its dialog again.
            LoadingState.NotLoading -> {
                reconnectingProgressBar.visibility = View.GONE
                progressDialog?.dismiss()
                progressDialog = null
                wifiDialog?.dismiss()
                wifiDialog = null
            }

            LoadingState.LoadingReconnect -> {
                reconnectingProgressBar.visibility = View.GONE
                // If a progress or Wi-Fi dialog reference is still held, nothing new is shown, so
                // repeated reconnect emissions do not stack dialogs. Returning here also skips the
                // button refresh at the end.
                if (progressDialog != null || wifiDialog != null) {
                    return
                }
                progressDialog = ProgressDialog.show(this, "", "")
            }

            // The Wi-Fi dialog replaces the others. progressDialog is dismissed but keeps its
            // reference, so LoadingReconnect returns early until NotLoading clears it.
            LoadingState.WaitingForWifi -> {
                reconnectingProgressBar.visibility = View.GONE
                networkErrorDialog?.dismiss()
                progressDialog?.dismiss()
                wifiDialog = ProgressDialog.show(this, "", "")
            }

            else -> {
                // For any other state, including null, both dialogs are dropped in favor of the
                // inline reconnecting bar.
                progressDialog?.dismiss()
                progressDialog = null
                wifiDialog?.dismiss()
                wifiDialog = null
                reconnectingProgressBar.visibility = View.VISIBLE
            }
        }

        // Every handled state refreshes the connect icon, except the early return above.
        updateConnectButtonState()
    }

    /**
     * Connected stores the local participant and, when a room is present, publishes tracks and
     * shows the controls. Connecting shows end-call, so a tap disconnects. WaitingForEnv changes
     * nothing. Every other state, including null, releases the local tracks and shows the start
     * icon.
     */
    private fun handleCallState(callState: CallState?) {

        logCallEvent("Call Status: ${callState?.javaClass?.simpleName}")

        if (callState is CallState.Connected) {
            // This must be assigned before publishTracks, which requires a non-null participant.
            localParticipant = callState.localParticipant

            callState.room?.let {
                // The room from the state replaces the one stored by connectToRoom.
                room = it
                publishTracks()
                showAudioVideoButtons()
                showDisconnectOption()
            }

            // The end-call icon is set even when the state carries no room.
            showDisconnectOption()
        } else if (callState is CallState.Connecting) {
            showDisconnectOption()
        } else if (callState is CallState.WaitingForEnv) {
            // keep the current state while the environment is being checked
            return
        } else {
            releaseAudio()
            releaseVideo()
            showConnectOption()
        }
    }

    /**
     * Muting releases the track rather than disabling it, so unMuteAudio must create and publish a
     * new track.
     */
    private fun muteAudio() {
        releaseAudio()
        volumeStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_off))
    }

    /**
     * Unpublishes from the current participant, which may be null, and then releases the track;
     * releasing also runs for non-Connected call states and in onDestroy.
     */
    private fun releaseAudio() {
        videoCallLogWrapper.videoCallUserMuteVolume()
        audioTrackManager.unPublish(localParticipant)
        audioTrackManager.release()
    }

    private fun unMuteAudio() {
        videoCallLogWrapper.videoCallUserUnMuteVolume()
        // A fresh track is created each time, because a mute released the previous one.
        audioTrackManager.initAudioTrack()
        audioTrackManager.publishTo(localParticipant)
        volumeStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_on))
    }

    private fun muteVideo() {
        // The track is released first; then the icon and views are updated for the current
        // participant count.
        releaseVideo()
        videoStatus.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.ic_video_off, null)
        )
        hideLocalVideo()
    }

    private fun releaseVideo() {
        // The render sink is removed before the track is released, so the view stops receiving
        // frames from a track that is about to go away.
        videoTrackManager.removeSink()
        videoTrackManager.unPublish(localParticipant)
        videoTrackManager.release()
    }

    private fun unMuteVideo() {
        // A new track is built, published when a participant exists, and rendered into whichever
        // view localVideoView points to at that moment.
        videoTrackManager.initVideoTrack()
        videoTrackManager.publishTo(localParticipant)
        videoTrackManager.renderView(localVideoView)
        videoStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_video_on))
        showLocalVideo()
    }

    private fun showLocalVideo() {
        // With a remote participant, the local preview lives in the thumbnail. When alone, the
        // primary view's background is made transparent so the preview shows.
        if ((telehealthViewModel.totalRemoteParticipants.value ?: 0) > 0) {
            thumbnailVideoView.visibility = View.VISIBLE
            avatar.visibility = View.GONE
        } else {
            primaryVideoView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
        }
    }

    private fun hideLocalVideo() {
        // With a remote participant, the thumbnail is swapped for the avatar. When alone, the
        // primary view is painted black.
        if ((telehealthViewModel.totalRemoteParticipants.value ?: 0) > 0) {
            thumbnailVideoView.visibility = View.GONE
            avatar.visibility = View.VISIBLE
        } else {
            primaryVideoView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black))
        }
    }

    private fun logCallEvent(event: String) {
        val eventTextView = TextView(this)
        // Entries are numbered from the current child count and inserted at the top. With three
        // entries present, the next one reads "4 ..." and appears first.
        eventTextView.text = "${callEventLog.childCount + 1} $event"
        callEventLog.addView(eventTextView, 0)
    }

    private val audioCodec: AudioCodec
        get() {
            // Maps the stored codec name to a codec instance; a missing or unknown name falls back
            // to Opus.
            return when (telehealthPersistence.audioCodecName) {
                G722Codec.NAME -> G722Codec()
                PcmaCodec.NAME -> PcmaCodec()
                PcmuCodec.NAME -> PcmuCodec()
                OpusCodec.NAME -> OpusCodec()
                else -> OpusCodec()
            }
        }

    private val videoCodec: VideoCodec
        get() {
            return when (telehealthPersistence.videoCodecName) {
                // Simulcast follows the stored flag only when VP8 is named explicitly; the
                // fallback uses the default VP8 constructor.
                Vp8Codec.NAME -> Vp8Codec(telehealthPersistence.isVP8SimulCastEnabled)
                Vp9Codec.NAME -> Vp9Codec()
                H264Codec.NAME -> H264Codec()
                else -> Vp8Codec()
            }
        }

    private val enableAutomaticSubscription: Boolean get() = telehealthPersistence.isAutomatedSubscriptionEnabled

    /**
     * Built anew on every read from the stored maximum audio and video bitrates; used both when
     * connecting and on each resume.
     */
    private val encodingParameters: EncodingParameters
        get() {
            val maxAudioBitrate = telehealthPersistence.maxAudioBitRate
            val maxVideoBitrate = telehealthPersistence.maxVideoBitRate
            return EncodingParameters(maxAudioBitrate, maxVideoBitrate)
        }

    /**
     * Audio mode and focus are set first, then fresh local tracks, codec preferences, encoding
     * limits and the subscription flag go into the options. Video.connect returns the Room at
     * once, and later room events reach the view model's listener, which reports them through
     * callStatus.
     */
    private fun connectToRoom(name: String, token: String) {

        Log.d("devuser2", "Room: $name")

        configureAudio(true)

        val connectOptionsBuilder = ConnectOptions.Builder(token)
                .roomName(name)

        /*
         * Add the local audio track to connect options to share with participants.
         */
        audioTrackManager.initAudioTrack()
        // A track is attached only if initAudioTrack produced one; otherwise the room is joined
        // without local audio.
        audioTrackManager.audioTrack?.let { localAudioTrack ->
            connectOptionsBuilder.audioTracks(listOf(localAudioTrack))
        }

        /**
         * Add the local video track to connect options to share with participants.
         */
        videoTrackManager.initVideoTrack()
        // Likewise, video is attached only when initVideoTrack yields a track.
        videoTrackManager.videoTrack?.let { localVideoTrack ->
            connectOptionsBuilder.videoTracks(listOf(localVideoTrack))
        }

        // Each call lists just one preferred codec, the one chosen by the getters above.
        connectOptionsBuilder.preferAudioCodecs(listOf(audioCodec))
        connectOptionsBuilder.preferVideoCodecs(listOf(videoCodec))
        connectOptionsBuilder.encodingParameters(encodingParameters)
        connectOptionsBuilder.enableAutomaticSubscription(enableAutomaticSubscription)

        // This reference is later replaced by the room carried by CallState.Connected.
        room = Video.connect(this, connectOptionsBuilder.build(), telehealthViewModel.getRoomListener())
    }

    private fun publishTracks() {
        // handleCallState assigns localParticipant just before calling this, so the exception
        // marks a call made outside that path.
        if (localParticipant == null) {
            throw IllegalStateException("localParticipant is null")
        }
        audioTrackManager.publishTo(localParticipant)
        videoTrackManager.publishTo(localParticipant)
    }

    /*
     * Called when participant joins the room
     */
    private fun addRemoteParticipant(participant: RemoteParticipant) {

        // The thumbnail is visible only while a participant is displayed and local video is on, so
        // later joiners are skipped in that case.
        if (thumbnailVideoView.visibility == View.VISIBLE) {
            return
        }

        /*
         * This app only displays video for one additional participant per Room
         */
        participantIdentity = participant.identity

        /*
         * Add participant renderer when complete video track, or none at all
         */
        val publication = participant.remoteVideoTracks.firstOrNull()

        // A participant with no video publication gets a black primary view, and the local preview
        // still moves to the thumbnail.
        if (publication == null) {
            addRemoteParticipantVideo(null)
        } else if (publication.isTrackSubscribed) {
            // A subscribed track is rendered now; an unsubscribed one is rendered later by
            // onVideoTrackSubscribed.
            publication.remoteVideoTrack?.let { addRemoteParticipantVideo(it) }
        }

        // The shared listener handles this participant's later track events, including late
        // subscriptions.
        participant.setListener(participantListener)
    }

    /*
     * Set primary view as renderer for participant video track
     */
    private fun addRemoteParticipantVideo(video: VideoTrack?) {

        // Remote video is never mirrored; only the local preview follows the camera facing.
        primaryVideoView.setMirror(false)
        if (video != null) {
            primaryVideoView.let {
                // The primary view becomes a sink of the remote track, and its background is made
                // transparent so frames show through.
                video.addSink(it)
                primaryVideoView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
            }
        } else {
            primaryVideoView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black))
        }

        // The participant count from the view model must already be above zero here, or the local
        // preview stays where it is.
        moveLocalVideoToThumbnailView()
    }

    private fun moveLocalVideoToThumbnailView() {
        // The local sink moves to the thumbnail, mirroring follows the camera in use, and the mute
        // state is re-applied. When video is on, unMuteVideo then builds a new track rendered into
        // the thumbnail.
        if (hasRemoteParticipants()) {
            videoTrackManager.removeSink()
            videoTrackManager.renderView(thumbnailVideoView)
            localVideoView = thumbnailVideoView
            thumbnailVideoView.mirror = cameraCapturerCompat.isUsingFrontCamera()

            if (telehealthViewModel.videoState.value == VideoState.Muted) {
                muteVideo()
            } else {
                unMuteVideo()
            }
        }
    }

    /**
     * A null count, before the first emission, counts as zero.
     */
    private fun hasRemoteParticipants(): Boolean = (telehealthViewModel.totalRemoteParticipants.value ?: 0) > 0

    private fun removeRemoteParticipant(participant: RemoteParticipant) {

        // Only the displayed participant is handled; leave events from anyone else are ignored.
        if (participant.identity != participantIdentity) {
            return
        }

        val videoPublication = participant.remoteVideoTracks.firstOrNull()

        // The sink is detached only when the track was subscribed, since only then was it added to
        // the primary view.
        if (videoPublication != null && videoPublication.isTrackSubscribed) {
            videoPublication.remoteVideoTrack?.let { removeParticipantVideo(it) }
        }

        // This returns early while the count is still above zero, so the local preview returns to
        // the primary view only once the count reaches zero.
        moveLocalVideoToPrimaryView()
    }

    /*
     * Remove participant video track from primary video view
     */
    private fun removeParticipantVideo(video: VideoTrack) {
        // Counterpart of addSink in addRemoteParticipantVideo; it is also called when a remote
        // video track is unsubscribed.
        video.removeSink(primaryVideoView)
    }

    private fun muteRemoteParticipantVideo() {
        // Called when the remote participant unpublishes video, so the primary view is replaced by
        // an avatar.
        primaryVideoView.visibility = View.GONE
        primaryVideoAvatar.visibility = View.VISIBLE
    }

    private fun unMuteRemoteParticipantVideo() {
        // Called on video publication and when the local preview returns to the primary view,
        // which undoes a hidden primary view.
        primaryVideoView.visibility = View.VISIBLE
        primaryVideoAvatar.visibility = View.GONE
    }

    private fun moveLocalVideoToPrimaryView() {

        // Runs only when no remote participant remains, so the primary view is never taken while
        // someone is displayed.
        if (hasRemoteParticipants()) {
            return
        }

        thumbnailVideoView.visibility = View.GONE
        avatar.visibility = View.GONE

        videoTrackManager.removeSink()
        videoTrackManager.renderView(primaryVideoView)
        localVideoView = primaryVideoView
        primaryVideoView.mirror = cameraCapturerCompat.isUsingFrontCamera()

        // The primary view may have been hidden by an earlier unpublish, so it is shown again
        // before the preview is rendered there.
        unMuteRemoteParticipantVideo()

        if (telehealthViewModel.videoState.value == VideoState.Muted) {
            muteVideo()
        } else {
            unMuteVideo()
        }
    }

    private fun connectActionClickListener(): View.OnClickListener {
        return View.OnClickListener {
            // A tap starts a connection only when a room exists and is DISCONNECTED. With no room
            // yet, or in any other state such as CONNECTING, the tap asks the view model to
            // disconnect.
            if (room?.state == Room.State.DISCONNECTED) {
                startConnectionProcess()
            } else {
                telehealthViewModel.disconnect()
            }
        }
    }

    private fun switchCameraClickListener(): View.OnClickListener {
        return View.OnClickListener {
            cameraCapturerCompat.switchCamera()
            // Thumbnail visibility decides which view currently shows the local preview, and only
            // that view's mirroring is updated.
            if (thumbnailVideoView.visibility == View.VISIBLE) {
                thumbnailVideoView.mirror = cameraCapturerCompat.isUsingFrontCamera()
            } else {
                primaryVideoView.mirror = cameraCapturerCompat.isUsingFrontCamera()
            }
        }
    }

    private fun localVideoClickListener(): View.OnClickListener {
        return View.OnClickListener {
            // The activity reacts through the videoState observer, not here.
            telehealthViewModel.toggleVideo()
        }
    }

    private fun muteClickListener(): View.OnClickListener {
        return View.OnClickListener {
            // The activity reacts through the audioState observer, not here.
            telehealthViewModel.toggleAudio()
        }
    }

    private fun syncMuteButtonState() {

        // A null state, before the first emission, shows the mic-on icon.
        val drawableId = when (telehealthViewModel.audioState.value) {
            AudioState.Muted -> R.drawable.ic_mic_off
            else -> R.drawable.ic_mic_on
        }

        volumeStatus.setImageDrawable(ContextCompat.getDrawable(this, drawableId))
    }

    /*
    * Asks the view model to start the call
    */
    private fun startConnectionProcess() {

        // The event is logged only when the value returned by the view model is non-empty.
        telehealthViewModel.connectVideoCall().run {
            if (isNotEmpty()) {
                logCallEvent("starting call")
            }
        }
    }

    /**
     * Set from audioManager.mode in configureAudio(true) and written back in
     * configureAudio(false).
     */
    private var previousAudioMode = 0
    /**
     * Saved at connect time and restored on exit, after the call forces the microphone unmuted.
     */
    private var previousMicrophoneMute = false

    /*
     * Set the AudioManager mode for the call, or restore the previous mode and
     * microphone mute state when the call ends.
     */
    private fun configureAudio(enable: Boolean) {

        if (enable) {
            /*
             * Store the current audio mode and request audio focus
             */
            previousAudioMode = audioManager.mode
            // Focus is requested only after the current mode is saved, so the exit path can
            // restore it.
            requestAudioFocus()

            /*
             * Use MODE_IN_COMMUNICATION as the default audio mode for
             * a calling application:
             *
             * 1. Allows the system to take advantage of platform
             * optimizations for VoIP calls such echocancelation
             * and automatic gain control.
             *
             * 2. Gives access to the correct stream type, which is
             * important forVoIP apps to support Bluetooth audio
             * devices.
             */
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            /*
             * Always disable microphone mute during a WebRTC call.
             */
            previousMicrophoneMute = audioManager.isMicrophoneMute
            audioManager.isMicrophoneMute = false
        } else {
            // The exit path runs from back presses and exit requests, restoring the saved mode and
            // then giving up focus.
            audioManager.mode = previousAudioMode
            // The focus is given up with the request that took it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // If no request was ever built, nothing is abandoned on API 26 and later.
                audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            } else {
                // The null listener matches the one passed when focus was requested below API 26.
                audioManager.abandonAudioFocus(null)
            }
            audioManager.isMicrophoneMute = previousMicrophoneMute
        }
    }

    private fun requestAudioFocus() {
        // Transient focus is requested with voice call attributes. Because delayed gain is
        // accepted, the platform may return AUDIOFOCUS_REQUEST_DELAYED, which is not GRANTED, so
        // handleAudioDeviceChanges will then skip activation. The focus change listener ignores
        // all changes.
        audioFocusStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            val focusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener { i -> }
                            .build()
            audioFocusRequest = focusRequest
            audioManager.requestAudioFocus(focusRequest)
        } else {
            audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT

            )
        }

        // This activation depends only on a device having been chosen, not on the focus result.
        if (selectedAudioDevice != null) {
            audioSwitch.activate()
        }
    }

    /**
     * Created on first use, in configureAudio when a room is joined or the activity exits.
     */
    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    private fun hideAudioVideoButtons() {
        // Hides the mute buttons until a connection with a room exists.
        volumeStatus.visibility = View.GONE
        videoStatus.visibility = View.GONE
    }

    private fun showAudioVideoButtons() {
        volumeStatus.visibility = View.VISIBLE
        videoStatus.visibility = View.VISIBLE
    }

    /**
     * One listener instance is shared by every participant passed to addRemoteParticipant. Most
     * callbacks only log their own name. Video publish and unpublish switch between the primary
     * view and its avatar, and video subscribe and unsubscribe attach and detach the remote track.
     */
    private val participantListener: RemoteParticipant.Listener = object : RemoteParticipant.Listener {
        override fun onAudioTrackPublished(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            // The anonymous object's enclosing method is the callback itself, so the log shows its
            // name, such as onAudioTrackPublished; orEmpty covers a missing method.
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onAudioTrackUnpublished(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onAudioTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication,
                remoteAudioTrack: RemoteAudioTrack
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onAudioTrackSubscriptionFailed(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication,
                twilioException: TwilioException
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onAudioTrackUnsubscribed(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication,
                remoteAudioTrack: RemoteAudioTrack
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onVideoTrackPublished(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            // A newly published remote video brings the primary view back from its avatar before
            // any frames arrive.
            unMuteRemoteParticipantVideo()
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onVideoTrackUnpublished(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            // Unpublishing hides the primary view behind an avatar, while the sink stays attached
            // until the track is unsubscribed.
            muteRemoteParticipantVideo()
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onVideoTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                remoteVideoTrack: RemoteVideoTrack
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
            // This is the path for tracks that were not yet subscribed when addRemoteParticipant
            // ran; it also moves the local preview to the thumbnail.
            addRemoteParticipantVideo(remoteVideoTrack)
            videoCallLogWrapper.videoCallJoined()
        }

        override fun onVideoTrackUnsubscribed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                remoteVideoTrack: RemoteVideoTrack
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
            videoCallLogWrapper.videoCallLeft()
            // The primary view stops being a sink for this track; the local preview stays in the
            // thumbnail until the participant leaves.
            removeParticipantVideo(remoteVideoTrack)
        }

        override fun onVideoTrackSubscriptionFailed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                twilioException: TwilioException
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
            // A failed video subscription is logged only, so the primary view keeps whatever
            // background it had.
            videoCallLogWrapper.videoCallParticipantSubscriptionFailure()
        }

        override fun onDataTrackPublished(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onDataTrackUnpublished(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onDataTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                remoteDataTrack: RemoteDataTrack
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onDataTrackSubscriptionFailed(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                twilioException: TwilioException
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onDataTrackUnsubscribed(
                remoteParticipant: RemoteParticipant,
                remoteDataTrackPublication: RemoteDataTrackPublication,
                remoteDataTrack: RemoteDataTrack
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onAudioTrackEnabled(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onVideoTrackEnabled(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            // Enabling or disabling a remote track is only logged; the views do not change.
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onVideoTrackDisabled(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onAudioTrackDisabled(
                remoteParticipant: RemoteParticipant,
                remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onNetworkQualityLevelChanged(
                remoteParticipant: RemoteParticipant,
                networkQualityLevel: NetworkQualityLevel
        ) {
            // Network quality changes are logged only and do not affect the UI or encoding
            // settings.
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }

        override fun onVideoTrackPublishPriorityChanged(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                trackPriority: TrackPriority
        ) {
            // Priority changes are logged only.
            logCallEvent(object {}.javaClass.enclosingMethod?.name.orEmpty())
        }
    }
}
