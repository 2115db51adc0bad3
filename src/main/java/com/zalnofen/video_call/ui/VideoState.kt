/*
 * Two-value enum marking video as muted or unmuted, like AudioState.
 */
package com.zalnofen.video_call.ui

enum class VideoState {
    Muted, UnMuted
}
