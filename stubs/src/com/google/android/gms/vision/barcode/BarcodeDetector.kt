// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (play-services-vision), written from this app's callers; decodes with ZXing core.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.graphics.Bitmap
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.zxing.Binarizer
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

/**
 * Finds barcodes in a bitmap with ZXing's MultiFormatReader (all formats ZXing core reads).
 * Every barcode found in the frame is reported, keyed 0, 1, 2, ...
 */
class BarcodeDetector private constructor(private val formats: Int) : Detector<Barcode>() {

    /** The context is not needed by ZXing; it is taken for the callers' sake. */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var formats = Barcode.ALL_FORMATS

        fun setBarcodeFormats(formats: Int): Builder {
            this.formats = formats
            return this
        }

        fun build(): BarcodeDetector = BarcodeDetector(formats)
    }

    override fun detect(frame: Bitmap): SparseArray<Barcode> {
        val found = SparseArray<Barcode>()
        val width = frame.width
        val height = frame.height
        if (width <= 0 || height <= 0) return found
        val pixels = IntArray(width * height)
        frame.getPixels(pixels, 0, width, 0, 0, width, height)
        val source: LuminanceSource = RGBLuminanceSource(width, height, pixels)

        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        // The local-threshold binarizer suits photos; the global one sometimes reads flat,
        // low-contrast images the other misses.
        val binarizers: List<(LuminanceSource) -> Binarizer> = listOf(::HybridBinarizer, ::GlobalHistogramBinarizer)
        for (makeBinarizer in binarizers) {
            val results = decodeAll(BinaryBitmap(makeBinarizer(source)), hints)
            if (results.isNotEmpty()) {
                results.forEachIndexed { index, result -> found.put(index, Barcode(result.text)) }
                break
            }
        }
        return found
    }

    private fun decodeAll(image: BinaryBitmap, hints: Map<DecodeHintType, Any>): List<Result> {
        val reader = MultiFormatReader()
        try {
            val many = GenericMultipleBarcodeReader(reader).decodeMultiple(image, hints)
            if (many.isNotEmpty()) return many.filter { it.text != null }.distinctBy { it.text }
        } catch (e: ReaderException) {
            // fall through to the single decode
        }
        return try {
            listOfNotNull(reader.decode(image, hints).takeIf { it.text != null })
        } catch (e: ReaderException) {
            emptyList()
        }
    }
}
