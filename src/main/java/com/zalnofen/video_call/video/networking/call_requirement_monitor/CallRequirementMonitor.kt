/*
 * Contract for monitors that stream call environment states, stop on cancel and answer adequacy
 * synchronously.
 */
package com.zalnofen.video_call.video.networking.call_requirement_monitor

import io.reactivex.Observable

internal interface CallRequirementMonitor {

    fun monitor(): Observable<CallEnvironmentState>

    fun cancel()

    fun isEnvironmentAdequate(): Boolean
}
