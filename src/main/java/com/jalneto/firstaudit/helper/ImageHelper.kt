package com.jalneto.firstaudit.helper

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.jalneto.firstaudit.App
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Helper functions to work with images
 */
object ImageHelper {

    /**
     * Request codes that tell camera and gallery results apart in onActivityResult.
     */
    const val REQUEST_CAMERA = 1
    const val REQUEST_GALLERY = 0

    /**
     * Temporally image uri
     */
    var imageUri: Uri? = null

    /**
     * Convert base64 string into Bitmap
     * @param base64String String compatible with base64 encoding/decoding
     */
    fun base64ToBitmap(base64String: String): Bitmap {
        // Invalid Base64 throws IllegalArgumentException here. Bytes that are not an image make
        // decodeByteArray return null.
        val imageAsBytes = Base64.decode(base64String, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
    }

    /**
     * Convert bitMap into base64String using JPG
     * @param bitmap Taken bitmap
     */
    fun bitMapToJPGString(bitmap: Bitmap?): String {
        val baos = ByteArrayOutputStream()
        // A null bitmap throws here. Quality 100 is the highest JPEG setting. Base64.DEFAULT
        // breaks the output into lines.
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val byteArray = baos.toByteArray()
        Log.d("image", byteArray.size.toString())
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Convert bitMap into base64String using PNG
     * @param bitmap Taken bitmap
     */
    fun bitMapToPngString(bitmap: Bitmap?): String {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val byteArray = baos.toByteArray()
        Log.d("image", byteArray.size.toString())
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Rotate a bitmap according to the picture uri orientation
     */
    private fun pictureTurn(img: Bitmap, uri: Uri?): Bitmap {
        try {
            // The orientation is read from the EXIF data of the source uri, not from the bitmap.
            // The return inside use still closes the stream.
            App.instance!!.contentResolver.openInputStream(uri!!).use { input -> val exif = ExifInterface(input!!)
                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
                )
                val angle = when (orientation) {
                    // Flipped and transposed orientations fall through to 0, so only pure
                    // rotations are corrected.
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
                val matrix = Matrix()
                matrix.postRotate(angle)
                return Bitmap.createBitmap(
                    img, 0, 0, img.width, img.height,
                    matrix, true
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The unrotated image is returned when the uri cannot be read.
        return img
    }

    fun getBitmap(base64String: String?): Bitmap? {
        var bitmap: Bitmap? = null
        // Any decode failure, including a null or malformed string, yields null rather than
        // throwing.
        try {
            val imageAsBytes = Base64.decode(base64String, Base64.DEFAULT)
            bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size) // converting base64 to bitmap

        } catch (e: Exception) {
            e.message
        }

        return bitmap
    }

    fun choosePhotoFromGallery(activity: Activity) {
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        photoPickerIntent.type = "image/*"
        // The picked image arrives in onActivityResult under REQUEST_GALLERY.
        activity.startActivityForResult(photoPickerIntent, REQUEST_GALLERY)
    }

    /**
     * Launch camera activity
     * @param activity The calling activity
     */
    fun launchCamera(activity: Activity) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, "temp.jpg")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

        val chooserIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The MediaStore row is inserted only after a camera app resolves, so no empty entry is
        // created otherwise. With no camera app nothing starts and imageUri stays unchanged.
        if (chooserIntent.resolveActivity(App.instance!!.packageManager) != null) {
            imageUri = App.instance!!.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // The camera app needs these grants to write into imageUri.
            chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            activity.startActivityForResult(chooserIntent, REQUEST_CAMERA)
        }
    }

    /**
     * Resize a bitmap according to the compressing values
     * @param imageSize Image compression size
     * @param imageQuality Image compression quality
     * @return Bitmap Image
     */
    fun resizeMyBitmap(oldBitmap: Bitmap, imageSize: Double, imageQuality: Int): Bitmap? {

        return try {

            val origWidth = oldBitmap.width
            val origHeight = oldBitmap.height
            Log.d("image", "origWidth: $origWidth, origHeight: $origHeight")

            val imageSizeLeveled = levelingPercentage(imageSize)
            val imageQualityLeveled = levelingPercentage(imageQuality.toDouble())

            // Size is a plain factor of the original dimensions, truncated by toInt. For example,
            // 4000x3000 at 0.25 gives 1000x750.
            val destHeight = origHeight * imageSize
            val destWidth = origWidth * imageSize
            Log.d("image", "imageSize: $imageSize, imageSizeLeveled: $imageSizeLeveled, destWidth: $destWidth, destHeight: $destHeight")

            Log.d("image", "destHeight: $destHeight, destWidth: $destWidth")

            val result = Bitmap.createScaledBitmap(
                oldBitmap, destWidth.toInt(), destHeight.toInt(), false
            )

            val byteArrayOutputStream = ByteArrayOutputStream()
            Log.d("image", "imageQualityLeveled: $imageQualityLeveled")

            result.compress(Bitmap.CompressFormat.JPEG, imageQuality, byteArrayOutputStream)
            result
        } catch (e: Exception) {
            e.message
            null
        }

    }

    /**
     * Resize a bitmap according to the compressing values
     * @param imageSize Image compression size
     * @param imageQuality Image compression quality
     * @return JPEG bytes of the resized image
     */
    fun convertBitmapToByteArray(oldBitmap: Bitmap, imageSize: Double, imageQuality: Int): ByteArray? {

        return try {

            val origWidth = oldBitmap.width
            val origHeight = oldBitmap.height
            Log.d("image", "origWidth: $origWidth, origHeight: $origHeight")

            val imageSizeLeveled = levelingPercentage(imageSize)

            // Same scaling as resizeMyBitmap, for example 0.5 turns 2000x1000 into 1000x500.
            // Failures return null.
            val destHeight = origHeight * imageSize
            val destWidth = origWidth * imageSize
            Log.d("image", "imageSize: $imageSize, imageSizeLeveled: $imageSizeLeveled, destWidth: $destWidth, destHeight: $destHeight")

            val resizedBitmap = Bitmap.createScaledBitmap(
                oldBitmap, destWidth.toInt(), destHeight.toInt(), false
            )

            Log.d("image", "imageQualityLeveled: $imageQuality")

            val byteArrayOutputStream = ByteArrayOutputStream()
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, byteArrayOutputStream)
            byteArrayOutputStream.toByteArray()
        } catch (e: Exception) {
            e.message
            null

        }

    }

    /**
     * Create a bitmap from the local memory using the uri
     * @param uri The filed uri that has been already created
     */
    fun uriToImage(uri: Uri?): Bitmap? {
        return try {
            // A null uri or an undecodable stream returns null. A decoded image also gets its EXIF
            // rotation applied.
            val contentResolver = App.instance!!.contentResolver
            val stream = contentResolver?.openInputStream(uri!!)
            val img = stream.use { BitmapFactory.decodeStream(it) }!!
            pictureTurn(img, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Delete the given uri from the local memory
     * @param fileUri Uri of the temporary file you want to delete
     */
    fun deleteUriFromMemory(fileUri: Uri) {
        App.instance!!.contentResolver.delete(fileUri, null, null)
    }

    /**
     * Change the background of the given bitmap to the given color
     * @param oldBitmap Transparent bitmap
     * @param color The given color
     * @return Opaque bitmap
     */
    fun setBackgroundForBitmap(oldBitmap: Bitmap, color: Int): Bitmap {
        // This changes the input bitmap's alpha flag as well.
        oldBitmap.setHasAlpha(true)
        val bmOverlay = Bitmap.createBitmap(oldBitmap.width, oldBitmap.height, oldBitmap.config)
        val canvas = Canvas(bmOverlay)
        // The colour is painted first so it shows only where the bitmap is transparent.
        canvas.drawColor(color)
        canvas.drawBitmap(oldBitmap, 0f, 0f, null)
        return bmOverlay
    }


    /**
     * Merge two bitmaps into one
     * @param imageBitmap Bitmap of the image
     * @param signaturePadBitmap Bitmap of the signature
     */
    fun mergeBitmap(imageBitmap: Bitmap, signaturePadBitmap: Bitmap): Bitmap {
        // The result keeps imageBitmap's size. The signature is drawn last at the origin, so it
        // sits on top and is clipped to that size.
        val bmOverlay = Bitmap.createBitmap(imageBitmap.width, imageBitmap.height, imageBitmap.config)
        val canvas = Canvas(bmOverlay)
        canvas.drawBitmap(imageBitmap, 0f, 0f, null)
        canvas.drawBitmap(signaturePadBitmap, 0f, 0f, null)
        return bmOverlay
    }

    /**
     * Getting PDF Preferences
     * @return compression values
     */
    fun getPDFPreference(keySize: String, keyQuality: String): DoubleArray {
        // Based on Default Preferences
        val imageSize = when (App.prefsDefault!!.getString(keySize, "verySmall")) {
            "imageSize_100" -> 1.0
            "imageSize_075" -> 0.75
            "imageSize_050" -> 0.5
            "imageSize_025" -> 0.25
            "imageSize_020" -> 0.2
            "imageSize_010" -> 0.1
            else -> 1.0
        }
        // Any missing or unrecognised size value falls back to 1.0.
        Log.d("imageSize: " , imageSize.toString())

        val imageQuality = App.prefsDefault!!.getInt(keyQuality, 100).toDouble()
        Log.d("imageQuality: " , imageQuality.toString())

        // The array holds the size factor at index 0 and the quality at index 1 (default 100).
        return doubleArrayOf(imageSize, imageQuality)
    }

    /**
     * Getting a thumbnail image
     * @param absolutePath Absolute path of the given image
     */
    fun getThumbnailFromImage(absolutePath: String): Bitmap? {
        val file = File(absolutePath)
        // A missing or empty path returns null before any decoding.
        if (!file.exists() || absolutePath == "") return null

        // Calculating sample size
        val options = BitmapFactory.Options()
        // This first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(absolutePath, options)

        val newSize = 400
        // For example, a 4000x3000 image gives a ratio of min(10, 10) = 10, which the loop raises
        // to 16. The decoded result is then 250x187.
        val ratio = Math.min(options.outWidth.toFloat() / newSize, options.outHeight.toFloat() / 300)

        var inSampleSize = 1
        // Sample sizes are powers of two because the decoder rounds other values down to one.
        while (inSampleSize < ratio) {
            inSampleSize *= 2
        }
        options.inSampleSize = inSampleSize
        options.inJustDecodeBounds = false

        return BitmapFactory.decodeFile(absolutePath, options)
    }

    /**
     * Leveling the percentages
     * @param x Input percentage
     * @return Leveled percentage you giving the real input
     */
    private fun levelingPercentage(x: Double): Double {
        // For example, 0 gives 0.1, 0.5 gives 0.6625, and 1 gives 0.85.
        return -0.75 * (x * x) + 2 * 0.75 * x + 0.1
    }
}
