/*
 * Enumerates the four lock keys: Environment, Twilio, Force and None.
 */
package com.zalnofen.video_call.ui

enum class LockKey {
    Environment, Twilio, Force, None
}
