/*
 * The two states a call requirement monitor announces: passing or failing.
 */
package com.zalnofen.video_call.video.networking.call_requirement_monitor

internal enum class CallEnvironmentState {
    Passing,
    Failing
}
