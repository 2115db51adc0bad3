/*
 * Wraps a JSON string for WebView JavaScript, which reads it through toString.
 */
package com.evvera.apputils

import android.webkit.JavascriptInterface

data class JsObject(val json: String) {
    @JavascriptInterface
    override fun toString() = json
}
