package com.zalnofen.video_call.video.timeout

import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TimeoutManager keeps track of timers created through it.
 */

class TimeoutManager(private val coroutineScope: CoroutineScope) {

    private val timeoutTracker: HashMap<MonitorReference, TimeoutState> = HashMap()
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
     * Starts the timeout
     */
    fun start(
        monitorReference: MonitorReference,
        duration: Long
    ) {
        timeoutTracker[monitorReference] = TimeoutState.Running
        coroutineScope.launch {
            delay(duration)
            updateTimerUponCompletion(monitorReference = monitorReference)
        }
    }

    /**
     * Only forgets the reference; the pending delay still runs, but its completion then finds no
     * entry and stays silent.
     */
    fun cancel(monitorReference: MonitorReference) {
        timeoutTracker.remove(monitorReference)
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
