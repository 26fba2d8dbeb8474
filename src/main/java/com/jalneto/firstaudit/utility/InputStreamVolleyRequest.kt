/*
 * A Volley request that returns the response body as raw bytes rather than parsed text. It sends a
 * bearer token header and optional form parameters. Volley runs parseNetworkResponse on a worker
 * thread, and deliverResponse then passes the bytes to the listener.
 */
package com.jalneto.firstaudit.utility

import android.annotation.SuppressLint
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

class InputStreamVolleyRequest(
    method: Int,
    mUrl: String,
    private val mListener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener,
    params: Map<String, String>?,
    private val accessToken: String
) : Request<ByteArray>(method, mUrl, errorListener) {

    private var mParams: Map<String, String>? = mapOf()
    private var responseHeaders: Map<String, String>? = mapOf()

    init {
        // Caching is disabled, so every request goes to the network instead of being answered from
        // a stored response.
        setShouldCache(false)
        mParams = params
    }

    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        // If the constructor was given null params, this assertion fails when Volley reads the
        // parameters, because the init block overwrote the empty default.
        return mParams!!
    }

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer $accessToken"
        return headers
    }
    override fun deliverResponse(response: ByteArray) {
        mListener.onResponse(response)
    }

    // this is the raw bytes being returned
    @SuppressLint("RestrictedApi")
    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        responseHeaders = response.headers
        return Response.success(
            response.data,
            HttpHeaderParser.parseCacheHeaders(response)
        )
    }
}
