/*
 * Plain mutable holder for one component's id, file name, size and language.
 */
package com.evvera.apputils

data class Component(@JvmField var id: String? = null,
                     @JvmField var filename: String? = null,
                     @JvmField var size: Long = 0,
                     @JvmField var lang: String? = null)
