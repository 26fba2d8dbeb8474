/*
 * Builds a Volley request whose body is multipart/form-data, with the response passed back
 * unparsed. getBody asks the overridable getByteData for a map of field name to FileData, writes
 * one part per entry through dataParse and buildDataPart, then writes the closing delimiter. The
 * boundary is fixed when the object is built and shared by getBodyContentType and every part, so
 * the header and body always agree. Results and errors go to the listeners given to the
 * constructor.
 */
package com.jalneto.firstaudit.utility

import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException

open class VolleyMultipartRequest(
  method: Int,
  url: String,
  listener: Listener<NetworkResponse>,
  errorListener: ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

  private val twoHyphens = "--"
  private val lineEnd = "\r\n"
  /**
   * The value is set once per request object, as "apiclient-" followed by the millisecond clock,
   * so it cannot change between getBodyContentType and getBody.
   */
  private val boundary = "apiclient-" + System.currentTimeMillis()
  private var mListener: Listener<NetworkResponse> = listener
  private var mErrorListener: ErrorListener = errorListener

  /**
   * While this stays null, getHeaders falls back to Volley's default headers.
   */
  private var mHeaders: Map<String, String>? = null

  @Throws(AuthFailureError::class)
  override fun getHeaders(): Map<String, String> = mHeaders ?: super.getHeaders()

  override fun getBodyContentType() = "multipart/form-data;boundary=$boundary"

  override fun getBody(): ByteArray? {
    val bos = ByteArrayOutputStream()
    return try {
      DataOutputStream(bos).use {
        // When getByteData returns null, no parts are written and the body holds only the closing
        // delimiter.
        dataParse(it, getByteData())
        // The closing delimiter is the boundary with two hyphens before and after it, followed by
        // CRLF.
        it.writeBytes("$twoHyphens$boundary$twoHyphens$lineEnd")
      }
      bos.toByteArray()
    } catch (e: IOException) {
      Log.e("VolleyMultipartRequest", e.toString())
      // A write failure is logged, and null is returned in place of a partial body.
      null
    }
  }

  override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
    try {
      val cacheEntry = HttpHeaderParser.parseCacheHeaders(response)
      // The raw response is delivered as it is; only the cache entry is derived from its headers.
      Response.success(response, cacheEntry)
    } catch (e: Exception) {
      Response.error(ParseError(e))
    }

  override fun deliverResponse(response: NetworkResponse) = mListener.onResponse(response)

  override fun deliverError(error: VolleyError) = mErrorListener.onErrorResponse(error)

  // file data
  @Throws(AuthFailureError::class)
  protected open fun getByteData(): Map<String, FileData>? = null

  @Throws(IOException::class)
  private fun dataParse(dataOutputStream: DataOutputStream, data: Map<String, FileData>?) {
    data?.forEach { (key, value) -> buildDataPart(dataOutputStream, value, key) }
  }

  // Write file data into the stream
  @Throws(IOException::class)
  private fun buildDataPart(dataOutputStream: DataOutputStream, dataFile: FileData, inputName: String) = dataOutputStream.use {
    it.writeBytes(twoHyphens + boundary + lineEnd)
    it.write((
      "Content-Disposition: form-data; name=\"" +
      inputName +
      "\"; filename=\"" +
      dataFile.fileName +
      "\"" +
      lineEnd
    ).toByteArray())
    // A Content-Type line is written only when the type has visible characters, so a null or blank
    // type leaves the part without one.
    if (dataFile.type != null && dataFile.type!!.trim { it <= ' ' }.isNotEmpty())

      it.writeBytes("Content-Type: ${dataFile.type}$lineEnd")

    // This empty line ends the part headers, and the file bytes follow directly after it.
    it.writeBytes(lineEnd)

    ByteArrayInputStream(dataFile.data).buffered().use { buffer ->
      buffer.copyTo(it)
    }
    it.writeBytes(lineEnd)
  }
}
