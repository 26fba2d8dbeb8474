package com.jalneto.firstaudit.utility

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Installs the app-wide HTTPS trust chosen in the settings ("defaultCert"): one bundled
 * certificate (an R.raw file whose name ends in "xcx"), or all of them together for the special
 * entry. Volley's HurlStack then uses the HttpsURLConnection default.
 */
object SSLCerts {

    /** The special entry ("-2"): trusts every bundled certificate. */
    fun createSSLCerts() {
        trust(R.raw::class.java.fields.filter { it.name.endsWith("xcx", true) }.map { it.getInt(null) })
    }

    fun setDefaultSSLCerts(certResId: Int) {
        trust(listOf(certResId))
    }

    private fun trust(certResIds: List<Int>) {
        val factory = CertificateFactory.getInstance("X.509")
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        certResIds.forEach { id ->
            App.newInstance.resources.openRawResource(id).use {
                keyStore.setCertificateEntry("cert$id", factory.generateCertificate(it))
            }
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagerFactory.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }
}
