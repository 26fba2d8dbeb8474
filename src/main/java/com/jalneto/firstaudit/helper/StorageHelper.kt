package com.jalneto.firstaudit.helper

import android.util.Log
import com.jalneto.firstaudit.App
import java.io.File
import java.io.IOException

/**
 * [StorageHelper] is a helper class to provide methods to access the storage of the smartdevice.
 */
object StorageHelper {

    /**
     * Delete a file which is in the local storage.
     */
    @Throws(IOException::class)
    fun deleteFile(file: File?) {
        // A null file is logged and skipped, so callers may pass a file that was never created.
        if (file == null) {
            Log.d("pdfFile", "pdfFile is null")
            return
        }
        if (file.exists()) {
            file.delete()
            Log.d("pdfFile", "pdfFile is delete")
            // If the plain delete left the file, retry through its canonical path, then as a
            // same-named file in the app's private files directory.
            if (file.exists()) {
                file.canonicalFile.delete()
                if (file.exists())
                    file.apply {
                        App.instance!!.applicationContext.deleteFile(name)
                    }
            }
        }
    }
}
