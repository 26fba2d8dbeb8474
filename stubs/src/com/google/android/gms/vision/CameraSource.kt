// Stand-in for com.google.android.gms.vision.CameraSource (play-services-vision), written from this app's callers; frames come from the image file named by the default-SharedPreferences key "cameraSourceImage" (CameraSource.IMAGE_FILE_SETTING).
package com.google.android.gms.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import androidx.preference.PreferenceManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Instead of a camera, each start() reads one frame from the image file whose path is stored in
 * the app's default SharedPreferences under [IMAGE_FILE_SETTING] and decodes it with
 * BitmapFactory. The frame is drawn on the preview surface if it can be, and handed to the
 * detector on the main looper. With the setting empty or the file missing or unreadable, no frame
 * is delivered. Each start() delivers that one frame; stop() cancels it if still pending.
 */
class CameraSource private constructor(
    private val context: Context,
    private val detector: Detector<*>,
    private val autoFocus: Boolean
) {
    private val handler = Handler(Looper.getMainLooper())
    private var pendingFrame: Runnable? = null
    private var released = false

    class Builder(private val context: Context, private val detector: Detector<*>) {
        private var autoFocus = false

        fun setAutoFocusEnabled(enabled: Boolean): Builder {
            autoFocus = enabled
            return this
        }

        fun build(): CameraSource = CameraSource(context, detector, autoFocus)
    }

    @Throws(IOException::class)
    fun start(surfaceHolder: SurfaceHolder): CameraSource {
        synchronized(this) {
            if (released) throw IOException("CameraSource was released")
            pendingFrame?.let { handler.removeCallbacks(it) }
            pendingFrame = null
        }
        val path = PreferenceManager.getDefaultSharedPreferences(context).getString(IMAGE_FILE_SETTING, "") ?: ""
        if (path.isEmpty()) return this
        val file = File(path)
        if (!file.isFile) {
            Log.w(TAG, "image file $path does not exist; no frames")
            return this
        }
        // decodeStream on a stream closed here, rather than decodeFile: under Robolectric on
        // Java 17, decodeFile's own close fails without --add-opens java.base/java.io.
        val frame = FileInputStream(file).use { BitmapFactory.decodeStream(it) }
        if (frame == null) {
            Log.w(TAG, "image file $path could not be decoded; no frames")
            return this
        }
        drawPreview(surfaceHolder, frame)

        val delivery = object : Runnable {
            override fun run() {
                synchronized(this@CameraSource) {
                    if (pendingFrame !== this) return
                    pendingFrame = null
                }
                detector.receiveFrame(frame)
            }
        }
        synchronized(this) { pendingFrame = delivery }
        handler.post(delivery)
        return this
    }

    /** Stops delivering frames; start() may be called again. */
    fun stop() {
        synchronized(this) {
            pendingFrame?.let { handler.removeCallbacks(it) }
            pendingFrame = null
        }
    }

    /** Stops and frees the source for good. */
    fun release() {
        stop()
        synchronized(this) { released = true }
    }

    private fun drawPreview(holder: SurfaceHolder, frame: Bitmap) {
        try {
            val canvas = holder.lockCanvas() ?: return
            try {
                canvas.drawBitmap(frame, null, Rect(0, 0, canvas.width, canvas.height), null)
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        } catch (e: RuntimeException) {
            // No drawable surface (yet); detection does not need the preview.
        }
    }

    companion object {
        /** Default-SharedPreferences key holding the path of the image file used as the camera frame. */
        const val IMAGE_FILE_SETTING = "cameraSourceImage"
        private const val TAG = "CameraSource"
    }
}
