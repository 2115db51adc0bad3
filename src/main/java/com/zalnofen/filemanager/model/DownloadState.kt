/*
 * Sealed root of the download states, so `when` checks over its subclasses can be exhaustive.
 */
package com.zalnofen.filemanager.model

sealed class DownloadState {
}
