/*
 * Stores the server's have-upload-image answer with the server link it came from, which
 * FetchAccessTokenCallback compares against to decide whether to check again.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.utility.WebService

class UploadImageCallback(private val serverLink: String) : WebService.IsUploadImage {
    override fun isUploadImageSuccess(haveUploadImage: Boolean) {

        sharedPrefs.putValue(sharedPrefs.keyHaveUploadImage, haveUploadImage)
        sharedPrefs.putValue(sharedPrefs.keyBackendUrl, serverLink)

    }
}
