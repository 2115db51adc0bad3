/*
 * Five exit outcomes: NoError plus four distinct causes such as Inactivity.
 */
package com.zalnofen.video_call.ui

enum class ExitState {
    NoError, Error, ReconnectError, Inactivity, NO_WIFI
}
