/*
 * Drives a video call screen: it holds the call's UI state as LiveData, requests a room token,
 * reacts to Twilio Room events through the inner RoomListener, and publishes an ExitState when the
 * call should end. Call status is guarded by a keyed lock: the environment monitor, Twilio
 * disconnect handling and onConnected each lock or unlock with their own LockKey, so one source
 * cannot overwrite a status another has pinned. TimeoutManager timers for the background, alone
 * and wifi conditions all report through one callback set in init, which picks the exit reason by
 * tag. Network byte counters are captured at construction, and their differences are recorded when
 * the model is cleared.
 */
package com.zalnofen.video_call.ui

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalnofen.video_call.integration.TelehealthIntegrator
import com.zalnofen.video_call.video.log.VideoCallLog
import com.zalnofen.video_call.video.log.VideoCallLogWrapper
import com.zalnofen.video_call.video.model.VideoCallData
import com.zalnofen.video_call.video.networking.CallCredentialsProvider
import com.zalnofen.video_call.video.networking.ErrorType
import com.zalnofen.video_call.video.networking.NetworkTrafficWrapper
import com.zalnofen.video_call.video.networking.ServiceCallCallback
import com.zalnofen.video_call.video.networking.call_requirement_monitor.CallEnvironmentState
import com.zalnofen.video_call.video.networking.call_requirement_monitor.CallRequirementMonitor
import com.zalnofen.video_call.video.timeout.MonitorReference
import com.zalnofen.video_call.video.timeout.TimeoutManager
import com.zalnofen.video_call.video.timeout.TimeoutState
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.TwilioException
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * observerScheduler delivers environment updates, because onNext writes LiveData through value,
 * which must run on the main thread; workScheduler runs the monitor subscription.
 */
internal class TelehealthViewModel(
    private val logWrapper: VideoCallLog,
    private val callCredentialsProvider: CallCredentialsProvider,
    private val networkTrafficWrapper: NetworkTrafficWrapper,
    private val callRequirementMonitor: CallRequirementMonitor,
    observerScheduler: Scheduler = AndroidSchedulers.mainThread(),
    workScheduler: Scheduler = Schedulers.io()
) :
        ViewModel() {

    /**
     * Builds the model with the default schedulers, main thread for observing and io for work.
     */
    class Factory(private val logglyWrapper: VideoCallLogWrapper, private val callCredentialsProvider: CallCredentialsProvider,
                  private val networkTrafficWrapper: NetworkTrafficWrapper, private val callRequirementMonitor: CallRequirementMonitor) :
            ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TelehealthViewModel(logglyWrapper, callCredentialsProvider, networkTrafficWrapper, callRequirementMonitor) as T
        }
    }

    companion object {
        private const val TAG = "TelehealthViewModel"
        private const val ONE_MINUTE = 60_000L

        /**
         * Compared with TwilioException.code in executeTwilioDisconnect to choose
         * ExitState.ReconnectError over the generic Error.
         */
        const val ERROR_RECONNECTING_TIMEOUT = 53002

        /**
         * Five times ONE_MINUTE, 300,000, used for the timer started when the screen goes to the
         * background.
         */
        const val ERROR_BACKGROUND_TIMEOUT = ONE_MINUTE * 5
        /**
         * How long the environment may stay Failing before the call ends with ExitState.NO_WIFI.
         */
        const val ERROR_WIFI_TIMEOUT = ONE_MINUTE
        /**
         * The timeout callback in init compares against this tag to tell the wifi timer from the
         * background and alone timers.
         */
        const val TIMEOUT_TAG_WIFI = "TIMEOUT_TAG_WIFI"

        /**
         * Fifteen times ONE_MINUTE, 900,000, started whenever no remote participant remains.
         */
        const val ERROR_ALONE_TIMEOUT = ONE_MINUTE * 15
    }

    /**
     * Mirrors of the button LiveData, which start UnMuted, so both flags start false and each
     * toggle flips them together.
     */
    private var isVideoMuted = false
    private var isAudioMuted = false

    //The sids of the connected remote participants
    private val remoteParticipants = hashSetOf<String>()

    //Current state of the participant controls
    private val audioButtonState = MutableLiveData<AudioState>().apply { value = AudioState.UnMuted }
    private val videoButtonState = MutableLiveData<VideoState>().apply { value = VideoState.UnMuted }

    /**
     * Has no initial value; the first value comes from the token callback in connectVideoCall.
     */
    private val tokenLoadingState = MutableLiveData<TokenState>()

    //Number of other participants in the room
    private val participantsConnected = MutableLiveData<Int>().apply { value = 0 }

    //Should the work dialog be rendered
    private val backgroundWork = MutableLiveData<LoadingState>().apply { value = LoadingState.NotLoading }

    //Newly connected remote participant
    private val newRemoteParticipant = MutableLiveData<RemoteParticipant>()

    //Disconnected remote participant
    private val lostRemoteParticipant = MutableLiveData<RemoteParticipant>()

    // The status of the entire call prompting the main activity
    private val exitTelehealth = MutableLiveData<ExitState>()

    /**
     * Starts Disconnected and is written only through updateCallStatus and
     * updateCallStatusAndLock, which both respect the lock.
     */
    private val newCallStatus = MutableLiveData<CallState>().apply { value = CallState.Disconnected() }

    /**
     * Set to Unacceptable in handleFailingEnvironment and back to Acceptable on any non-Failing
     * monitor update.
     */
    private val environmentState = MutableLiveData<EnvironmentState>().apply { value = EnvironmentState.Acceptable }

    //Public access to the current state of the participant controls
    val audioState: LiveData<AudioState> = audioButtonState
    val videoState: LiveData<VideoState> = videoButtonState

    val tokenState: LiveData<TokenState> = tokenLoadingState

    val totalRemoteParticipants: LiveData<Int> = participantsConnected
    val backgroundWorkState: LiveData<LoadingState> = backgroundWork
    val addedRemoteParticipant: LiveData<RemoteParticipant> = newRemoteParticipant
    val removedRemoteParticipant: LiveData<RemoteParticipant> = lostRemoteParticipant
    val callStatus: LiveData<CallState> = newCallStatus

    val exitState: LiveData<ExitState> = exitTelehealth

    val environmentStatus: LiveData<EnvironmentState> = environmentState

    /**
     * One manager serves all three countdowns; completion of any of them goes through the
     * timeoutCallback set in init.
     */
    private val timeoutManager = TimeoutManager(viewModelScope)

    //The most recent timer for the inactivity timeout
    private var backgroundCountdown: MonitorReference? = null

    //The most recent timer for the combine user dropped timeout
    private var aloneCountdown: MonitorReference? = null

    /**
     * Timer for a failing environment; replaced each time a failure takes the lock and cancelled
     * when the environment becomes acceptable again.
     */
    private var wifiCountdown : MonitorReference? = null

    /**
     * Which source holds the lock, or None when unlocked; only unLockCallStatus with the same key,
     * or Force, clears it.
     */
    @Volatile private var lockCause = LockKey.None
    @Volatile private var isCallStatusLocked = AtomicBoolean(false)

    /**
     * Kept from onSubscribe so onCleared can dispose the monitor subscription.
     */
    private var callRequirementDisposable: Disposable? = null

    /**
     * Traffic baselines taken at construction; onCleared subtracts them so only traffic during
     * this model's lifetime is reported.
     */
    private var initialMeteredBytesSent: Long
    private var initialMeteredBytesReceived: Long
    private var initialUnMeteredBytesSent: Long
    private var initialUnMeteredBytesReceived: Long

    /**
     * Unmetered traffic is total minus mobile, e.g. 25,000 total received and 9,000 mobile gives
     * 16,000 unmetered.
     */
    private fun unMeteredBytesReceived() : Long = networkTrafficWrapper.getTotalBytesReceived() - networkTrafficWrapper.getMobileBytesReceived()

    private fun unMeteredBytesSent() : Long = networkTrafficWrapper.getTotalBytesSent() - networkTrafficWrapper.getMobileBytesSent()

    init {

        // Only Complete states act. A timer tagged TIMEOUT_TAG_WIFI ends the call with NO_WIFI;
        // any other tag ends it with Inactivity.
        timeoutManager.timeoutCallback = {state: TimeoutState, tag: String ->
            if( state == TimeoutState.Complete){
                if( tag == TIMEOUT_TAG_WIFI ) announceWifiTimeout()
                else announceInactivity()
            }
        }

        // The subscription starts during construction, so environment updates can arrive before
        // any call is started.
        callRequirementMonitor.monitor()
                .subscribeOn(workScheduler)
                .observeOn(observerScheduler)
                .subscribeWith(
                        object: Observer<CallEnvironmentState> {
                            override fun onComplete() {
                            }

                            override fun onSubscribe(d: Disposable) {
                                callRequirementDisposable = d
                            }

                            override fun onNext(t: CallEnvironmentState) {
                                // A Failing update tries to take the lock under
                                // LockKey.Environment. Any other state releases the lock only if
                                // Environment or nobody holds it, then marks the environment
                                // acceptable and stops the wifi timer.
                                if( t == CallEnvironmentState.Failing ){
                                    handleFailingEnvironment()
                                }else {
                                    unLockCallStatus(LockKey.Environment)
                                    environmentState.value = EnvironmentState.Acceptable
                                    wifiCountdown?.run { timeoutManager.cancel(this) }
                                }
                            }

                            // Errors are only logged; after onError the stream delivers no further
                            // environment updates.
                            override fun onError(e: Throwable) {
                                TelehealthIntegrator.appendErrorLog(TAG, e.message)
                            }

                        }
                )

        // Example: with 10,000 total bytes sent and 4,000 of them mobile, the metered baseline is
        // 4,000 and the unmetered baseline is 6,000.
        initialMeteredBytesSent = networkTrafficWrapper.getMobileBytesSent()
        initialMeteredBytesReceived = networkTrafficWrapper.getMobileBytesReceived()
        initialUnMeteredBytesSent = networkTrafficWrapper.getTotalBytesSent() - initialMeteredBytesSent
        initialUnMeteredBytesReceived = networkTrafficWrapper.getTotalBytesReceived() - initialMeteredBytesReceived
    }

    override fun onCleared() {
        super.onCleared()

        // The arguments are, in order, the metered sent, metered received, unmetered sent and
        // unmetered received deltas. Continuing the example, 25,000 total and 9,000 mobile sent at
        // the end record 5,000 metered and 10,000 unmetered sent.
        logWrapper.recordCallData(
                networkTrafficWrapper.getMobileBytesSent() - initialMeteredBytesSent,
                networkTrafficWrapper.getMobileBytesReceived() - initialMeteredBytesReceived,
                unMeteredBytesSent() - initialUnMeteredBytesSent,
                unMeteredBytesReceived() - initialUnMeteredBytesReceived
        )

        // Stops receiving updates first, then cancels the monitor itself.
        callRequirementDisposable?.run { dispose() }
        callRequirementMonitor.cancel()
    }

    private fun handleFailingEnvironment() {
        // Acts only while the status is unlocked. If any source already holds the lock, including
        // Environment from an earlier failure, a repeated Failing update is just logged and the
        // running wifi timer is not restarted.
        if (updateCallStatusAndLock(CallState.WaitingForEnv(), LockKey.Environment)) {
            backgroundWork.value = LoadingState.WaitingForWifi
            environmentState.value = EnvironmentState.Unacceptable
            // Any earlier wifi timer is cancelled before the new one replaces it, so at most one
            // can fire.
            wifiCountdown?.run { timeoutManager.cancel(this) }

            wifiCountdown = timeoutManager.create(TIMEOUT_TAG_WIFI)
            wifiCountdown?.run { timeoutManager.start(this, ERROR_WIFI_TIMEOUT) }
        }else {
            TelehealthIntegrator.appendInfoLog(TAG, "Env failure block by locked status")
        }
    }

    fun toggleVideo() {
        isVideoMuted = !isVideoMuted
        videoButtonState.value = if (isVideoMuted) VideoState.Muted else VideoState.UnMuted
    }

    fun toggleAudio() {
        isAudioMuted = !isAudioMuted
        audioButtonState.value = if (isAudioMuted) AudioState.Muted else AudioState.UnMuted
    }

    fun connectVideoCall() : String {
        // A second call while Connecting returns an empty string instead of a session id and
        // fetches no token.
        if( newCallStatus.value is CallState.Connecting ) return ""

        backgroundWork.value = LoadingState.LoadingWithoutText
        // The result is ignored: while the status is locked, Connecting is not published, but the
        // token is still requested.
        updateCallStatus(CallState.Connecting())

        // A new id is made for each attempt and set on the log wrapper before the token request is
        // logged.
        val sessionId = UUID.randomUUID().toString()
        logWrapper.updateSessionId(sessionId)
        logWrapper.videoCallVideoTokenRequest()

        // The callback only publishes to tokenState; nothing here joins the room.
        callCredentialsProvider.fetchVideoToken(
                object : ServiceCallCallback<VideoCallData> {
                    override fun onSuccess(data: VideoCallData) {
                        TelehealthIntegrator.appendInfoLog(TAG, "Room server call successful")
                        tokenLoadingState.value = TokenState.Success(data.roomId, data.token)
                    }

                    override fun onError(errorType: ErrorType) {
                        TelehealthIntegrator.appendErrorLog(TAG, "Room server call error $errorType")
                        tokenLoadingState.value = TokenState.Failure(errorType)
                    }
                }
        )

        return sessionId
    }

    /**
     * Success and failure of the local join both just clear the loading overlay.
     */
    fun localParticipantConnected() {
        backgroundWork.value = LoadingState.NotLoading
    }

    fun localParticipantFailure() {
        backgroundWork.value = LoadingState.NotLoading
    }

    /**
     * Participants are kept as a set of sids, so a repeated sid does not raise the count; any
     * connection cancels the alone timer.
     */
    fun participantConnected(sid: String) {
        remoteParticipants.add(sid)
        aloneCountdown?.let { timeoutManager.cancel(it) }
        participantsConnected.value = remoteParticipants.size
    }

    fun participantDisconnected(sid: String) {
        remoteParticipants.remove(sid)
        // Example: with sids {a}, when a leaves the size becomes 0 and the alone timer starts.
        // Removing an unknown sid from an empty set restarts that timer.
        if (remoteParticipants.size <= 0) startAloneCountdown()
        participantsConnected.value = remoteParticipants.size
    }

    //Network loss
    fun reconnecting() {
        backgroundWork.value = LoadingState.LoadingReconnect
    }

    /**
     * Each call creates a new listener, and all of them share this model's state.
     */
    fun getRoomListener() : RoomListener = RoomListener()

    /**
     * Disconnected is published only if the status is unlocked, but exitState is set to NoError
     * regardless. The background and alone timers are cancelled and cleared; the wifi timer is
     * left as it is.
     */
    fun disconnect() {
        logWrapper.videoCallDisconnect()

        backgroundWork.value = LoadingState.NotLoading
        updateCallStatus(CallState.Disconnected())
        terminateCall(ExitState.NoError)
        backgroundCountdown?.let { timeoutManager.cancel(it) }
        backgroundCountdown = null
        aloneCountdown?.let { timeoutManager.cancel(it) }
        aloneCountdown = null
    }

    fun sentToBackground() {
        startBackgroundTimer()
    }

    /**
     * Cancelling first means repeated background events never leave an older timer running.
     */
    private fun startBackgroundTimer() {
        cancelExistingForegroundTimer()
        backgroundCountdown = timeoutManager.create()
        // The timer is created without TIMEOUT_TAG_WIFI, so unless TimeoutManager's default tag
        // equals that tag, its completion leads to announceInactivity.
        backgroundCountdown?.let { timeoutManager.start(it, ERROR_BACKGROUND_TIMEOUT) }

    }

    fun broughtToForeground() {
        cancelExistingForegroundTimer()
    }

    /**
     * The reference is only cancelled, not cleared, so a later cancel or start reuses the stale
     * reference harmlessly.
     */
    private fun cancelExistingForegroundTimer() {
        backgroundCountdown?.let { timeoutManager.cancel(it) }
    }

    //The call environment stayed unacceptable for longer than the wifi timeout
    private fun announceWifiTimeout() {
        terminateCall(ExitState.NO_WIFI)
    }

    //No activity within the timeout
    private fun announceInactivity() {
        terminateCall(ExitState.Inactivity)
    }

    private fun startAloneCountdown() {
        aloneCountdown?.run { timeoutManager.cancel(this) }
        aloneCountdown = timeoutManager.create()
        // Each call replaces the previous alone timer, so the 15 minutes count from the most
        // recent moment the room emptied.
        timeoutManager.start(aloneCountdown!!, ERROR_ALONE_TIMEOUT)
    }

    /**
     * True while any source holds the status lock, whatever its key.
     */
    fun lockState() : Boolean = isCallStatusLocked.get()

    /**
     * Update call status without any changes to lock status.
     * Will not update if locked
     */
    @Synchronized fun updateCallStatus(status: CallState) : Boolean {

        Log.d("debugger2", status::class.java.name)

        // Leaves lockCause unchanged. It returns false and drops the status while locked;
        // onConnected depends on a true result.
        if(!isCallStatusLocked.get()) {
            newCallStatus.value = status
            return true
        }else{
            return false
        }
    }
    /**
     * Update call status and lock it with the given cause.
     * Will not update if locked
     */
    @Synchronized fun updateCallStatusAndLock(status: CallState, cause: LockKey) : Boolean {
        // The status is written before locking, so the pinned value is the one published. A lock
        // held under any key refuses, including the same key.
        if(!isCallStatusLocked.get()) {
            newCallStatus.value = status
            lockCallStatus(cause)
            return true
        }else{
            return false
        }
    }

    /**
     * Lock the current call status
     */
    @Synchronized fun lockCallStatus( cause : LockKey) {
        // Overwrites any previous cause without checking, so the last caller's key wins.
        lockCause = cause
        isCallStatusLocked.set(true)
    }

    /**
     * Unlock the call status.
     * Will not unlock if attempted by a different key
     */
    @Synchronized fun unLockCallStatus( lockKey: LockKey) {
        // A matching key, or no cause at all, unlocks; Force always unlocks and logs; any other
        // key is refused. Example: while locked by Twilio, an acceptable environment update
        // unlocks with Environment and is refused, so the status stays Disconnected.
        if (lockCause == LockKey.None || lockCause == lockKey ) {
            isCallStatusLocked.set(false)
            lockCause = LockKey.None
        }else if(lockKey == LockKey.Force){
            isCallStatusLocked.set(false)
            lockCause = LockKey.None
            TelehealthIntegrator.appendInfoLog(TAG, "Forced unlock from connection.")
        }else
            TelehealthIntegrator.appendInfoLog(TAG, "Bad attempt to unlock.  Locked by $lockCause - Attempted to be unlocked with $lockKey")
    }

    /**
     * Only publishes the exit reason; status, lock and timers are untouched.
     */
    fun terminateCall(state: ExitState) {
        exitTelehealth.value = state
    }

    fun executeTwilioDisconnect(twilioException: TwilioException?) {

        // Locking with Twilio refuses later plain updates, such as Connecting, until onConnected
        // force-unlocks.
        if( updateCallStatusAndLock(CallState.Disconnected(), LockKey.Twilio) ) {

            logWrapper.videoCallDisconnected()

            // The exception code chooses the exit: the reconnect constant gives ReconnectError,
            // any other exception gives Error, and no exception gives NoError.
            if( twilioException != null && twilioException.code == ERROR_RECONNECTING_TIMEOUT ) {
                terminateCall(ExitState.ReconnectError)
            }else if(twilioException != null) {
                terminateCall(ExitState.Error)
            }else {
                terminateCall(ExitState.NoError)
            }
        }else{
            // Reached whenever any lock is held, including the environment lock, so no exit is
            // published.
            TelehealthIntegrator.appendInfoLog(TAG, "Disconnected blocked by bad env.")
        }
    }

    // All the things that can happen involving participants
    internal inner class RoomListener : Room.Listener {

        override fun onRecordingStopped(room: Room) {
            TODO("Not yet implemented")
        }

        override fun onRecordingStarted(room: Room) {
            TODO("Not yet implemented")
        }

        override fun onConnected(room: Room) {
            logWrapper.videoCallConnected()

            // The forced unlock clears an Environment or Twilio lock so Connected can be
            // published; if it is still refused, the method throws.
            unLockCallStatus(LockKey.Force)

            if( !updateCallStatus(CallState.Connected(room, room.localParticipant)) )
                throw IllegalStateException( "Connected call status ignored!" )

            backgroundWork.value = LoadingState.NotLoading

            var hasAnyRemote = false

            // Every participant already in the room is registered and published here. With none,
            // the alone countdown starts at once.
            room.remoteParticipants.forEach {
                participantConnected(it.sid)
                newRemoteParticipant.value = it
                hasAnyRemote = true
            }

            // Runs only when the room had nobody in it, so the alone timer counts from the moment
            // of joining.
            if(!hasAnyRemote) startAloneCountdown()
        }

        override fun onDisconnected(room: Room, twilioException: TwilioException?) {
            executeTwilioDisconnect(twilioException)
        }

        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            // While waiting for the environment, reconnect events leave the WaitingForWifi overlay
            // in place.
            if( callStatus.value is CallState.WaitingForEnv) return

            logWrapper.videoCallConnecting()
            backgroundWork.value = LoadingState.LoadingReconnect
        }

        override fun onReconnected(room: Room) {
            // Same guard as onReconnecting, so the overlay is not cleared while the environment is
            // still unacceptable.
            if( callStatus.value is CallState.WaitingForEnv ) return

            logWrapper.videoCallReconnected()
            backgroundWork.value = LoadingState.NotLoading
        }

        override fun onConnectFailure(room: Room, twilioException: TwilioException) {
            // Acts only when unlocked; it locks with Twilio and ends the call with Error.
            if( updateCallStatusAndLock(CallState.Disconnected(), LockKey.Twilio) ) {
                logWrapper.videoCallConnectFailure()
                terminateCall(ExitState.Error)
                updateCallStatus(CallState.Disconnected())
            }
        }

        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            logWrapper.videoCallParticipantConnected()

            // The count is updated before the participant is published, so observers of
            // addedRemoteParticipant see the new total.
            participantConnected(remoteParticipant.sid)
            newRemoteParticipant.value = remoteParticipant
        }

        override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
            logWrapper.videoCallParticipantDisconnected()

            // When this was the last participant, the alone timer starts before observers receive
            // the removed participant.
            participantDisconnected(remoteParticipant.sid)
            lostRemoteParticipant.value = remoteParticipant
        }

        override fun onDominantSpeakerChanged(room: Room, remoteParticipant: RemoteParticipant?) {
            // Passes null when no dominant speaker is given.
            logWrapper.videoCallDominantSpeakerChanged(remoteParticipant?.identity)
        }

        override fun onParticipantReconnecting(room: Room, remoteParticipant: RemoteParticipant) {
            logWrapper.videoCallParticipantReconnecting(remoteParticipant.identity)
        }

        override fun onParticipantReconnected(room: Room, remoteParticipant: RemoteParticipant) {
            logWrapper.videoCallParticipantReconnected(remoteParticipant.identity)
        }
    }
}
