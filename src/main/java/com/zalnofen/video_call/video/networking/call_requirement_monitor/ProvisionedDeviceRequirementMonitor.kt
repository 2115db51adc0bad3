/*
 * Turns network type changes from a NetworkReceiver into call environment states. monitor()
 * registers the receiver for connectivity broadcasts and returns a behavior subject. On
 * subscription it either announces Passing at once or, when wifiRequired is set, subscribes to the
 * receiver's changes and maps each network type through handleNetworkType. cancel() reverses this:
 * it unregisters the receiver, completes the subject and disposes the change subscription.
 */
package com.zalnofen.video_call.video.networking.call_requirement_monitor

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager.CONNECTIVITY_ACTION

import com.zalnofen.video_call.video.networking.NetworkReceiver
import com.zalnofen.video_call.video.networking.NetworkType

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

internal class ProvisionedDeviceRequirementMonitor(
    private val networkReceiver: NetworkReceiver,
    private val wifiRequired: Boolean = false,
    private val context: Context,
    private val workThread: Scheduler = Schedulers.trampoline(),
    ) : CallRequirementMonitor {

    private val announceCallEnvironmentState = BehaviorSubject.create<CallEnvironmentState>()

    lateinit var disposable: Disposable

    override fun monitor(): Observable<CallEnvironmentState> {
        // Registration happens on every monitor() call, while cancel() unregisters once, so calls
        // to monitor() and cancel() are expected to pair up.
        context.registerReceiver(networkReceiver, IntentFilter(CONNECTIVITY_ACTION))

        return announceCallEnvironmentState
            .doOnSubscribe {
                if (!wifiRequired) {
                    announceCallEnvironmentState.onNext(CallEnvironmentState.Passing)
                } else {
                    networkReceiver.observeChanges()
                        .observeOn(Schedulers.trampoline())
                        .subscribe(object : Observer<NetworkType> {
                            override fun onSubscribe(d: Disposable) {
                                disposable = d
                            }

                            override fun onNext(networkType: NetworkType) {
                                handleNetworkType(networkType)
                            }

                            override fun onError(e: Throwable) {}

                            override fun onComplete() {}
                        })
                }
            }
            .subscribeOn(workThread)
    }

    override fun cancel() {
        context.unregisterReceiver(networkReceiver)
        announceCallEnvironmentState.onComplete()
        // disposable is only set once a change subscription starts, which never happens when
        // wifiRequired is false or when nothing has subscribed.
        if (this::disposable.isInitialized) {
            disposable.dispose()
        }
    }

    override fun isEnvironmentAdequate() = networkReceiver.isAcceptable()

    internal fun handleNetworkType(networkType: NetworkType) {
        val callEnvironmentState = when (networkType) {
            NetworkType.UNACCEPTABLE -> CallEnvironmentState.Failing
            else -> CallEnvironmentState.Passing
        }

        // Repeated types that map to the same state are dropped; for example, two UNACCEPTABLE
        // types in a row emit Failing once.
        if (announceCallEnvironmentState.value == callEnvironmentState) {
            return
        }

        announceCallEnvironmentState.onNext(callEnvironmentState)
    }
}
