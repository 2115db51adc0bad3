/*
 * Either a success holding a room name and token, or a failure holding an ErrorType.
 */
package com.zalnofen.video_call.ui

import com.zalnofen.video_call.video.networking.ErrorType

internal sealed class TokenState {
    class Success(val roomName: String, val token: String) : TokenState()
    class Failure(val errorType: ErrorType) : TokenState()
}
