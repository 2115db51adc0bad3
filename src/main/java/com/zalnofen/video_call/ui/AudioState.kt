/*
 * Two-value enum marking audio as either muted or unmuted.
 */
package com.zalnofen.video_call.ui

enum class AudioState {
    Muted, UnMuted
}
