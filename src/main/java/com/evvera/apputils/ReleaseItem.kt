package com.evvera.apputils

/**
 * comps is null when not set, which is different from an empty list.
 */
data class ReleaseItem(var id: String? = null,
                       var type: Int = 0,
                       var comps: List<Component>? = null)
