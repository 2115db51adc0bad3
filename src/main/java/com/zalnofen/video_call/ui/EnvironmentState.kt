/*
 * Two-value verdict marking the environment as acceptable or unacceptable.
 */
package com.zalnofen.video_call.ui

enum class EnvironmentState {
    Acceptable, Unacceptable
}
