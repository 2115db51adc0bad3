/*
 * Empty internal class carrying no data; only its type matters.
 */
package com.zalnofen.video_call.ui

internal class ParticipantAudioTrackUnsubscribed(

)
