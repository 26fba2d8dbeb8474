package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.utility.WebService
import kotlin.jvm.internal.Ref

class UploadImageCallback(private val serverLink: Ref.ObjectRef<String>) : WebService.IsUploadImage {
    override fun isUploadImageSuccess(haveUploadImage: Boolean) {

        sharedPrefs.putValue(sharedPrefs.keyHaveUploadImage, haveUploadImage)
        // Stores the URL this check ran against, so a later token fetch can detect a changed
        // server.
        sharedPrefs.putValue(sharedPrefs.keyBackendUrl, serverLink.element)

    }
}
