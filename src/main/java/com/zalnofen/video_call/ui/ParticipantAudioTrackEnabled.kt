/*
 * Empty internal class with no fields; its type alone identifies it.
 */
package com.zalnofen.video_call.ui

internal class ParticipantAudioTrackEnabled(

)
