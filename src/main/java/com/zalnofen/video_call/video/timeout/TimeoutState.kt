/*
 * Timer states; Complete is only passed to the callback and never stored in the tracker.
 */
package com.zalnofen.video_call.video.timeout

enum class TimeoutState {
    Waiting,
    Running,
    Complete
}
