/*
 * Builds a debug report and shares it, logs exception details to debugFile, and decrypts bundled
 * asset files. sendDebugFile first clears the temp directory, then writes the configuration and
 * login files. It zips these together with debugFile, passes the zip through createEncryptFile,
 * and offers the result through an ACTION_SEND intent. readDebugFiles performs the reverse step on
 * assets with decryptCipher. Decryption only works because both cipher builders use the same
 * transformation, key and IV.
 */
package com.jalneto.firstaudit.helper

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.DelegatesExt
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.tempDirectoryPath
import com.jalneto.firstaudit.extensions.tempFile
import com.jalneto.firstaudit.utility.ZipUtility
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object DebugHelper {
    fun sendDebugFile(ctx: Context, subject: String, errorMessage: String = "error") {
        // Each delegate reads a stored preference and falls back to "" when the key is absent.
        val appConfiguration by DelegatesExt.preference(ctx, "keyAppConfiguration", "")
        val userLoginData by DelegatesExt.preference(ctx, "KEYJsonString", "")
        val userName by DelegatesExt.preference(ctx, "KeyUserName", "")
        val password by DelegatesExt.preference(ctx, "KeyUserPassword", "")
        // If prefsDefault is null, serverPrefs is null and the report's serverLink line shows the
        // text "null".
        val serverPrefs = App.prefsDefault?.getString(ctx.resources.getString(R.string
                .connection), "")
        val newApiPrefs = App.prefsDefault!!.getBoolean(ctx.resources.getString(R
                .string.connectWithAPI2Key), true)
        // Delete files from temp folder

        val tempDirectory = File(tempDirectoryPath())
        // Removes files left by earlier reports and decryptions, including old encrypted zips, so
        // only this run's files go into the archive.
        if (tempDirectory.exists()) {
            tempDirectory.deleteRecursively()
        }

        // Create temp files if they does not exists.
        val configurationFile = tempFile("configuration")
        configurationFile.writeText(appConfiguration)

        val userLoginDataFile = tempFile("userLoginData")
        // The stored password is only marked as present, never written into the report.
        userLoginDataFile.writeText("userName: $userName\npassword: ${if (password.isEmpty()) "" else "******"}\nserverLink:" +
                " $serverPrefs\nnewApi: " +
                "$newApiPrefs")
        // The JSON is appended directly after "newApi: true" or "newApi: false" with no newline in
        // between.
        userLoginDataFile.appendText(userLoginData)

        var reportFile: File
        // The pattern yields year, month, day, an underscore, then 24-hour time, so report names
        // sort chronologically and differ from second to second.
        val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        reportFile = ZipUtility.zip("debug_report_$date", arrayListOf(configurationFile, userLoginDataFile, debugFile), true)
        // The original zip stays in the temp folder, and only the "_enc" copy is attached.
        reportFile = createEncryptFile(reportFile)
        // The authority must match a FileProvider declared in the manifest whose paths include the
        // temp directory. Otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(ctx, ctx.applicationContext.packageName + ".my.package.name.provider", reportFile)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/zip"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // This lets the receiving app read the content URI. Assigning flags replaces any flags set
        // earlier.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra(Intent.EXTRA_SUBJECT, "Android, $subject")
        ctx.startActivity(intent)
    }


    /**
     * Appends one delimited block per call. A section is skipped when its text is empty, so two
     * empty strings leave only the start and end lines with the time and function name.
     */
    fun writeExceptionError(functionName: String, responseString: String, error: String) {
        debugFile.appendText("******************* ${Calendar.getInstance().time} $functionName *******************\n")
        if (responseString.isNotEmpty()) {
            debugFile.appendText("******************* ResponseString *******************\n")
            debugFile.appendText("$responseString \n")
            debugFile.appendText("******************* End ResponseString *******************\n")
        }
        if (error.isNotEmpty()) {
            debugFile.appendText("\n******************* error *******************\n")
            debugFile.appendText("\n$error\n")
            debugFile.appendText("******************* End error *******************\n")
        }
        debugFile.appendText("******************* End exceptionHandling $functionName *******************\n")
    }

    /**
     * Each file under the assets folder "debugFolder" is first copied to a temp file with the same
     * name. The copy is then decrypted into "<name>_dec". The outputs land in the same temp
     * directory that sendDebugFile deletes.
     */
    fun readDebugFiles(ctx: Context) {

        App.newInstance.assets.list("debugFolder")?.forEach {
            val inputStream = ctx.assets.open("debugFolder/$it")
            val file = tempFile(it)
            inputStream.buffered().use { input ->
                FileOutputStream(file).use { fout ->
                    input.copyTo(fout)
                }
            }
            inputStream.close()

            val fileInput = FileInputStream(file)
            // CipherInputStream decrypts while it is read and strips the PKCS5 padding after the
            // last block.
            val cipherInput = CipherInputStream(fileInput, decryptCipher())
            cipherInput.buffered().use { input ->
                val newTempFile = tempFile("${it}_dec")
                FileOutputStream(newTempFile).use { output ->
                    input.copyTo(output)
                }
            }
            fileInput.close()
            cipherInput.close()
        }
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    /**
     * Must match encryptCipher exactly, including key string, charset, mode and IV, or the
     * decrypted bytes will not reproduce the plaintext. AES rejects key byte arrays other than 16,
     * 24 or 32 bytes at init. CBC needs a 16-byte IV, which is one AES block.
     */
    private fun decryptCipher(): Cipher {
        val keyString = "PLACEHOLDER_AES_KEY_32_BYTES_000"
        val skeySpec = SecretKeySpec(keyString.toByteArray(Charset.forName("UTF-8")), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(ByteArray(16)))
        return cipher
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    /**
     * A fresh Cipher is built on each call, so no state carries over between files.
     */
    private fun encryptCipher(): Cipher {
        val keyString = "PLACEHOLDER_AES_KEY_32_BYTES_000"
        val skeySpec = SecretKeySpec(keyString.toByteArray(Charset.forName("UTF-8")), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameterSpec(ByteArray(16)))
        return cipher
    }


    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    /**
     * Reading through an encrypt-mode CipherInputStream turns plaintext into ciphertext on the
     * fly. PKCS5 padding rounds the output up to the next multiple of 16 bytes: a 1000-byte zip
     * becomes 1008 bytes, and a 1024-byte zip becomes 1040 because a full padding block is added.
     */
    private fun createEncryptFile(file: File): File {
        val fileInput = FileInputStream(file)
        val cipherInput = CipherInputStream(fileInput, encryptCipher())
        val encryptFile = tempFile("${file.name}_enc")
        cipherInput.buffered().use { input ->
            encryptFile.outputStream().use { output ->
                    input.copyTo(output)
            }
        }
        fileInput.close()
        return encryptFile
    }
}
