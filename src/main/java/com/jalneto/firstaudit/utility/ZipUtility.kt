/*
 * Converts between single compressed files and zip archives. unzip reads one file whole, drops its
 * first eight bytes, inflates the rest as a zlib stream and writes the result back over the same
 * file. zip copies each regular file in the list into a new archive from tempFile, one entry per
 * file named by its base name. It can delete each source after copying it.
 */
package com.jalneto.firstaudit.utility

import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.tempFile
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.InflaterInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtility {
  @Throws(IOException::class)
  fun unzip(destDirectory: String, fileName: String) {
    val destDir = File(destDirectory)
    if (!destDir.exists()) destDir.mkdir()
    val fileInputStream = FileInputStream(File(destDirectory, fileName))

    // available() serves as the file length, so copyOfRange takes bytes 8 up to that count; a file
    // shorter than 8 bytes makes copyOfRange throw.
    val dataEnd = fileInputStream.available()

    val adjustedInputStream = fileInputStream.use { it.readBytes() }.copyOfRange(8, dataEnd) // Skip the first 8 bytes

    val byteArrayInputStream = ByteArrayInputStream(adjustedInputStream)

    // Writing over the file just read works because its whole content is already in memory; it
    // is opened only once the payload is inflated, so a corrupt payload leaves it as it was.
    InflaterInputStream(byteArrayInputStream).buffered().use { inflaterInputStream ->
      val inflated = inflaterInputStream.readBytes()
      FileOutputStream(File(destDirectory, fileName)).use { fileOutputStream ->
        fileOutputStream.write(inflated)
      }
    }
    fileInputStream.close()
    byteArrayInputStream.close()
  }

  @Throws(IOException::class)
  fun zip(fileName: String, files: List<File>, delete: Boolean = false): File {
    val file = tempFile(fileName)
    val fileOutputStream = FileOutputStream(file)
    val zipOutputStream = ZipOutputStream(fileOutputStream)

    try {
      for (sourceFile in files) {
        // Directories and paths that do not exist are skipped without error.
        if (sourceFile.isFile) {
          val fileInputStream = FileInputStream(sourceFile)
          // Entries use only the base name, so two sources with the same name in different folders
          // give a duplicate entry, which ZipOutputStream rejects with a ZipException.
          val zipEntry = ZipEntry(sourceFile.name)

          fileInputStream.buffered().use { buffer ->
            zipOutputStream.putNextEntry(zipEntry)
            // Each later putNextEntry closes the previous entry, and closing the stream finishes
            // the last one.
            buffer.copyTo(zipOutputStream)
          }

          fileInputStream.close()
          // A source is deleted only after its bytes are copied, and a file whose name matches
          // debugFile's is kept even when delete is true.
          if (delete && sourceFile.name != debugFile.name) sourceFile.delete()
        }
      }
    } finally {
      // Closing the zip stream in finally writes the archive's ending records even if a copy
      // fails, and use then closes the file stream.
      fileOutputStream.use { zipOutputStream.close() }
    }
    return file
  }
}
