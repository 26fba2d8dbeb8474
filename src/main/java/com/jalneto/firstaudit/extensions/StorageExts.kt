/*
 * Builds storage paths for assignments, users, checklists, PDF previews and debug output under the
 * app's private storage, and writes bitmaps and Base64 data into files there. Path helpers return
 * strings that end in a separator. Each matching file helper turns one of those paths into a
 * directory, creates it with mkdirs when it is missing, and returns a child File that the caller
 * writes. Each save function goes through these helpers, either keeping or replacing an existing
 * file, and catches and prints any exception while still returning its target. The size extensions
 * report a file's length as a double, divided by 1024 for each larger unit.
 */
package com.jalneto.firstaudit.extensions

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.jalneto.firstaudit.App
import java.io.File
import java.io.FileOutputStream

/**
 * Every assignment's files live under filesDir/assignmentFiles/<assignmentId>/, and each user's
 * under filesDir/userFiles/<userID>/. App.instance must be set before any helper here runs, or the
 * !! throws.
 */
fun baseDirectoryPath(assignmentId: String) = "${App.instance!!.filesDir}${File.separator}assignmentFiles${File.separator}${assignmentId}${File.separator}"
fun baseUserDirectoryPath(userID: String) = "${App.instance!!.filesDir}${File.separator}userFiles${File.separator}${userID}${File.separator}"

/**
 * This root sits under the application's dataDir, not filesDir, so it and baseDirectoryPath point
 * at different trees for the same assignment ID.
 */
val baseInternalAssignmentDirectory get() = "${App.instance!!.applicationInfo.dataDir}${File.separator}assignmentFiles${File.separator}"
val baseInternalChecklistDirectory get() = "${App.instance!!.filesDir}${File.separator}checklistFiles${File.separator}"

/**
 * Only the folder is created here; the returned child file itself is not created until a caller
 * writes it.
 */
fun termsChecklistFile(fileName: String): File {
    val file = File(baseInternalChecklistDirectory)
    if (!file.exists()) {
        file.mkdirs()
    }
    return File(file, fileName)
}

fun baseInternalDirectoryPath(assignmentId: String) = "${baseInternalAssignmentDirectory}${assignmentId}${File.separator}"

/**
 * The base path already ends in a separator, so the string holds two in a row, as in
 * .../42//image/; java.io.File collapses them when the path becomes a File.
 */
fun imageDirectoryPath(assignmentId: String) = "${baseDirectoryPath(assignmentId)}${File.separator}image${File.separator}"

fun imageFile(assignmentId: String, imageName: String): File {
    val file = File(imageDirectoryPath(assignmentId))
    if (!file.exists()) {
        file.mkdirs()
    }
    return File(file, imageName)
}

fun signatureDirectoryPath(assignmentId: String) = "${baseDirectoryPath(assignmentId)}${File.separator}signature${File.separator}"

fun signatureFile(assignmentId: String, signatureName: String): File {
    val file = File(signatureDirectoryPath(assignmentId))
    if (!file.exists()) {
        file.mkdirs()
    }
    return File(file, signatureName)
}

fun attachmentDirectoryPath(assignmentId: String) = "${baseDirectoryPath(assignmentId)}${File.separator}attachment${File.separator}"
fun attachmentUserDirectoryPath(userID: String) = "${baseUserDirectoryPath(userID)}${File.separator}attachment${File.separator}"

fun attachmentFile(assignmentId: String, attachmentName: String): File {
    val file = File(attachmentDirectoryPath(assignmentId))
    if (!file.exists()) {
        file.mkdirs()
    }
    return File(file, attachmentName)
}

fun attachmentUserFile(userID: String, attachmentName: String): File {
    val file = File(attachmentUserDirectoryPath(userID))
    if (!file.exists()) {
        file.mkdirs()
    }
    return File(file, attachmentName)
}

fun globalSignatureDirectoryPath(assignmentId: String) = "${baseDirectoryPath(assignmentId)}${File.separator}globalSignature${File.separator}"

fun globalSignatureFile(assignmentId: String, globalSignatureName: String): File {
    val file = File(globalSignatureDirectoryPath(assignmentId))
    if (!file.exists()) {
        file.mkdirs()
    }
    return File(file, globalSignatureName)
}

/**
 * The preview area reuses the assignment layout with the fixed ID "temp", so
 * removeDirectoryForAssignmentID("temp") clears every preview file.
 */
fun tempDirectoryPath() = "${baseDirectoryPath("temp")}${File.separator}pdfPreview${File.separator}"

fun tempFile(fileName: String): File {
    val file = File(tempDirectoryPath())
    if (!file.exists()) {
        file.mkdirs()
    }
    return File(file, fileName)
}

/**
 * Each question gets its own subfolder of the preview folder, named by questionID.
 */
fun tempQuestionFile(questionID: String, fileName: String): File {
    val file = File(tempDirectoryPath(), questionID)
    if (!file.exists()) {
        file.mkdirs()
    }
    return File(file, fileName)
}

fun savePdfImage(
    finalBitmap: Bitmap,
    name: String
): File {
    val file = tempFile("$name.jpg")
    // If a file with this name already exists, it is returned as it is and the bitmap is not
    // written, so a repeated name keeps the first image.
    if (!file.exists()) {
        try {
            FileOutputStream(file).use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return file
}

fun saveQuestionsPdfImage(finalBitmap: Bitmap, name: String, fileName: String): File {
    // The fileName argument becomes the question subfolder and name becomes the JPEG inside it, so
    // saveQuestionsPdfImage(bmp, "p1", "q7") gives q7/p1.jpg.
    val file = tempQuestionFile(fileName, "$name.jpg")
    if (!file.exists()) {
        try {
            FileOutputStream(file).use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return file
}

fun removeDirectoryForAssignmentID(assignmentId: String) {
    val file = File(baseDirectoryPath(assignmentId))
    if (!file.exists()) {
        file.mkdir()
    }
    // deleteRecursively removes the assignment folder together with its image, signature,
    // attachment and globalSignature folders.
    file.deleteRecursively()
}

fun removeInternalDirectoryForAssignmentID(assignmentId: String) {
    val file = File(baseInternalDirectoryPath(assignmentId))
    if (!file.exists()) {
        file.mkdir()
    }
    file.deleteRecursively()
    // Drop the shared parent directory once no assignment is left in it
    val assignmentDir = File(baseInternalAssignmentDirectory)
    if (assignmentDir.exists()) {
        // listFiles returns null when the folder cannot be listed, and isNullOrEmpty treats that
        // the same as an empty folder.
        if (assignmentDir.listFiles().isNullOrEmpty())
            assignmentDir.deleteRecursively()
    }
}

fun saveImage(
    assignmentId: String,
    imageName: String,
    bitmap: Bitmap
): File {
    val imageFile = imageFile(assignmentId, imageName)
    try {
        // Deleting and recreating the file drops any old content before the JPEG is written at
        // quality 100.
        if (imageFile.exists()) {
            imageFile.delete()
        }
        if (!imageFile.exists()) {
            imageFile.createNewFile()
        }
        FileOutputStream(imageFile).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return imageFile
}

fun saveSignature(
    assignmentId: String,
    signatureName: String,
    bitmap: Bitmap,
    destWidth: Int = 400,
    isGlobal: Boolean = false
): File {
    // Only bitmaps wider than destWidth are scaled down before saving
    val outBitmap = if (bitmap.width > destWidth) {
        // The height is scaled by the same factor as the width. For example, 1000x300 with
        // destWidth 400 gives 400x120.
        Bitmap.createScaledBitmap(bitmap, destWidth, bitmap.height * destWidth / bitmap.width, true).apply {
            Log.d("signature", "size: ${bitmap.width},${bitmap.height}")
            Log.d("signature", "size: $width,$height")
        }
    } else {
        null
    }
    // isGlobal picks the globalSignature folder instead of the signature folder; both sit under
    // the same assignment folder.
    val signatureFile = if (isGlobal)
        globalSignatureFile(assignmentId, signatureName)
    else
        signatureFile(assignmentId, signatureName)
    try {
        if (signatureFile.exists()) {
            signatureFile.delete()
        }
        if (!signatureFile.exists()) {
            signatureFile.createNewFile()
        }
        // The scaled copy is written when one was made, otherwise the original bitmap. PNG is
        // lossless, so the quality value 70 has no effect.
        FileOutputStream(signatureFile).use { fos ->
            outBitmap?.compress(Bitmap.CompressFormat.PNG, 70, fos)
                ?: bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos)
            fos.flush()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return signatureFile
}

fun savePDFToDirectory(
    assignmentId: String,
    attachmentName: String,
    data: String
): String {
    val attachFile = attachmentFile(assignmentId, attachmentName)
    try {
        // Decoding runs before the old file is deleted, so malformed Base64 throws
        // IllegalArgumentException and leaves an existing attachment in place; the absolute path
        // is returned either way.
        val bytes = Base64.decode(data.toByteArray(charset("UTF-8")), Base64.DEFAULT)
        if (attachFile.exists()) {
            attachFile.delete()
        }
        if (!attachFile.exists()) {
            attachFile.createNewFile()
        }
        FileOutputStream(attachFile, false).use { fos ->
            fos.write(bytes)
            fos.flush()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return attachFile.absolutePath
}

fun debugDirectoryPath() = "${baseDirectoryPath("debug")}${File.separator}"

/**
 * Each read builds a new File named debug_report in the debug folder, creating the folder if
 * needed.
 */
val debugFile: File get() = debugFile("debug_report")

fun debugFile(fileName: String): File {
    val file = File(debugDirectoryPath())
    if (!file.exists()) {
        file.mkdirs()
    }
    return File(file, fileName)
}

fun saveEditImage(
    path: String,
    bitmap: Bitmap
): File {
    // The path is used as given and no parent folder is created, so a missing parent makes
    // createNewFile throw; that exception is caught and printed.
    val imageFile = File(path)
    try {
        if (imageFile.exists()) {
            imageFile.delete()
        }
        if (!imageFile.exists()) {
            imageFile.createNewFile()
        }
        FileOutputStream(imageFile).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return imageFile
}


fun deleteFileFromDB(file: File?) {
    if (file == null) {
        Log.d("pdfFile", "pdfFile is null")
        return
    }
    // Three ways are tried in turn, stopping once the file is gone: a plain delete, a delete
    // through the canonical path, then Context.deleteFile with only the file name, which looks in
    // the app's private files folder.
    if (file.exists()) {
        file.delete()
        Log.d("pdfFile", "pdfFile is delete")
        if (file.exists()) {
            file.canonicalFile.delete()
            if (file.exists()) {
                App.instance!!.applicationContext.deleteFile(file.name)
            }
        }
    }
}

/**
 * A missing file counts as 0.0 bytes. A file of 1,572,864 bytes gives sizeInKb 1536.0 and sizeInMb
 * 1.5.
 */
val File.size
    get() = if (!this.exists()) 0.0 else this.length().toDouble()

val File.sizeInKb get() = size / 1024

val File.sizeInMb get() = sizeInKb / 1024

val File.sizeInGb get() = sizeInMb / 1024

val File.sizeInTb get() = sizeInGb / 1024

fun File.sizeStr() = size.toString()

/**
 * decimals sets the precision: sizeStrInMb(1) on that 1.5 MB file gives "1.5", and the default 0
 * rounds half up to "2". Formatting uses the default locale, so the decimal mark may be a comma.
 */
fun File.sizeStrInKb(decimals: Int = 0): String = "%.${decimals}f".format(sizeInKb)

fun File.sizeStrInMb(decimals: Int = 0): String = "%.${decimals}f".format(sizeInMb)

fun File.sizeStrInGb(decimals: Int = 0): String = "%.${decimals}f".format(sizeInGb)

/**
 * sizeStr uses Double.toString, so the byte form always carries a decimal part, as in "2048.0b".
 */
fun File.sizeStrWithBytes(): String = "${sizeStr()}b"

fun File.sizeStrWithKb(decimals: Int = 0): String = "${sizeStrInKb(decimals)}Kb"

fun File.sizeStrWithMb(decimals: Int = 0): String = "${sizeStrInMb(decimals)}Mb"

fun File.sizeStrWithGb(decimals: Int = 0): String = "${sizeStrInGb(decimals)}Gb"
