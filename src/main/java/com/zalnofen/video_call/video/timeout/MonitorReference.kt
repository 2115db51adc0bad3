/*
 * Timer key whose data-class equality and hashing over id and tag let it serve as a map key.
 */
package com.zalnofen.video_call.video.timeout

import java.util.UUID

data class MonitorReference(
    val id: UUID,
    val tag: String = ""
)
