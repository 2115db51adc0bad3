package com.zalnofen.video_call.video.timeout

import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TimeoutManager keeps track of timers created through it.
 */

class TimeoutManager(private val coroutineScope: CoroutineScope) {

    private val timeoutTracker: HashMap<MonitorReference, TimeoutState> = HashMap()
    private val timeoutJobs: HashMap<MonitorReference, Job> = HashMap()
    var timeoutCallback: ((TimeoutState, message: String) -> Unit)? = null

    /**
     * Creates a monitor reference in the waiting state.
     */
    fun create(tag: String = ""): MonitorReference {
        val monitorReference = MonitorReference(id = UUID.randomUUID(), tag = tag)
        timeoutTracker[monitorReference] = TimeoutState.Waiting
        return monitorReference
    }

    /**
     * Starts the timeout; a delay still pending for the same reference is cancelled first.
     */
    fun start(
        monitorReference: MonitorReference,
        duration: Long
    ) {
        timeoutTracker[monitorReference] = TimeoutState.Running
        timeoutJobs.remove(monitorReference)?.cancel()
        timeoutJobs[monitorReference] = coroutineScope.launch {
            delay(duration)
            updateTimerUponCompletion(monitorReference = monitorReference)
        }
    }

    /**
     * Forgets the reference and cancels its pending delay, so no completion follows.
     */
    fun cancel(monitorReference: MonitorReference) {
        timeoutTracker.remove(monitorReference)
        timeoutJobs.remove(monitorReference)?.cancel()
    }

    private fun updateTimerUponCompletion(monitorReference: MonitorReference) {
        val status = timeoutTracker[monitorReference]
        // A cancelled or never-started reference has no Running entry, so no callback fires.
        if (status == TimeoutState.Running) {
            cancel(
                monitorReference = monitorReference
            )
            // The reference's tag is passed as the message argument.
            timeoutCallback?.invoke(TimeoutState.Complete, monitorReference.tag)
        }
    }

}
