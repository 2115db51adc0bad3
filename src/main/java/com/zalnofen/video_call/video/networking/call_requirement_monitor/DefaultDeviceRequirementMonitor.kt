/*
 * Monitor that imposes no requirement: it reports Passing on subscription and always judges the
 * environment adequate.
 */
package com.zalnofen.video_call.video.networking.call_requirement_monitor

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

internal class DefaultDeviceRequirementMonitor(
    private val workThread: Scheduler = Schedulers.trampoline(),
    ) : CallRequirementMonitor {

    private val announceEnvironmentState = BehaviorSubject.create<CallEnvironmentState>()

    /**
     * Each subscription pushes Passing into the behavior subject, which replays its latest value,
     * so subscribers get Passing right away.
     */
    override fun monitor(): Observable<CallEnvironmentState> =
        announceEnvironmentState
            .doOnSubscribe { announceEnvironmentState.onNext(CallEnvironmentState.Passing) }
            .subscribeOn(workThread)

    override fun cancel() = announceEnvironmentState.onComplete()

    override fun isEnvironmentAdequate() = true
}
