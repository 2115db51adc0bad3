/*
 * Gson fills downloadUrl from the JSON key of the same name.
 */
package com.zalnofen.filemanager.model

import com.google.gson.annotations.SerializedName

 class EncodedURL () {
    @SerializedName("downloadUrl")
    var downloadUrl: String = ""
}
