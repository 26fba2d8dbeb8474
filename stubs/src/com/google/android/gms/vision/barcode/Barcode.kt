// Stand-in for com.google.android.gms.vision.barcode.Barcode (play-services-vision), written from this app's callers.
package com.google.android.gms.vision.barcode

/** One decoded barcode: [rawValue] is its content as text. */
class Barcode(val rawValue: String) {
    companion object {
        /** Format mask meaning "every format the decoder knows". */
        const val ALL_FORMATS = 0
    }
}
