// Stand-in for com.google.android.gms.vision.Detector (play-services-vision), written from this app's callers.
package com.google.android.gms.vision

import android.graphics.Bitmap
import android.util.SparseArray

/** Finds items of type [T] in camera frames and hands each frame's findings to its processor. */
abstract class Detector<T> {
    private var processor: Processor<T>? = null

    /** Receives the detections of every frame. */
    interface Processor<T> {
        fun release()
        fun receiveDetections(detections: Detections<T>)
    }

    /** What one frame held, keyed by item id. */
    class Detections<T>(val detectedItems: SparseArray<T>)

    fun setProcessor(processor: Processor<T>) {
        synchronized(this) { this.processor = processor }
    }

    /** Finds the items in one frame. */
    abstract fun detect(frame: Bitmap): SparseArray<T>

    /** Runs detection on [frame] and passes the result (possibly empty) to the processor. */
    fun receiveFrame(frame: Bitmap) {
        val items = detect(frame)
        val target = synchronized(this) { processor }
        target?.receiveDetections(Detections(items))
    }

    /** Releases the processor; no further frames are handed on. */
    open fun release() {
        val old = synchronized(this) { processor.also { processor = null } }
        old?.release()
    }
}
