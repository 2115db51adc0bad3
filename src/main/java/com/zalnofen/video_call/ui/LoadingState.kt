/*
 * Four loading modes, from NotLoading through waiting for Wi-Fi.
 */
package com.zalnofen.video_call.ui

enum class LoadingState {
    NotLoading, LoadingWithoutText, LoadingReconnect, WaitingForWifi
}
