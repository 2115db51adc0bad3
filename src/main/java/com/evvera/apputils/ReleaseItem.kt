/*
 * Plain mutable holder for a release's id, numeric type and component list.
 */
package com.evvera.apputils

data class ReleaseItem(@JvmField var id: String? = null,
                       @JvmField var type: Int = 0,
                       @JvmField var comps: List<Component>? = null)
