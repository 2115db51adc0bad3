/*
 * Sealed set of call phases, each passing a fixed id to the base class, which uses it for equality
 * and hashing.
 */
package com.zalnofen.video_call.ui

import com.twilio.video.LocalParticipant
import com.twilio.video.Room

sealed class CallState(private val id: Int) {
    class Disconnected() : CallState(2)
    class Connecting() : CallState(3)
    class WaitingForEnv() : CallState(4)
    data class Connected(val room: Room?, val localParticipant: LocalParticipant?) :
        CallState(1)

    override fun equals(other: Any?): Boolean {
        /**
         * Separate Disconnected() instances equal each other through id 2, but Connected, a data
         * class, generates its own equals comparing room and participant.
         */
        return (other as? CallState)?.id == id
    }

    override fun hashCode(): Int = id
}
