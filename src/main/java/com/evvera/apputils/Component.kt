package com.evvera.apputils

/**
 * All fields have defaults, so it can be built with no arguments.
 */
data class Component(var id: String? = null,
                     var filename: String? = null,
                     var size: Long = 0,
                     var lang: String? = null)
