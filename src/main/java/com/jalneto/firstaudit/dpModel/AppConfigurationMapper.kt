/*
 * Holds the app configuration parsed from JSON by Gson field names. Nullable raw fields stay
 * private behind getters that substitute fallbacks. The logo getters turn the configured logo
 * string into a bitmap through ImageHelper and fall back to bundled resources. Those resources are
 * reached through App.instance, so it must be set before either logo is read.
 */
package com.jalneto.firstaudit.dpModel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.google.gson.annotations.SerializedName
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.drawable
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.helper.scale

data class AppConfigurationMapper(
    @SerializedName("logo")  private val _logo: String? = "",
    @SerializedName("app_alias") private val _appAlias: String? = "",
    @SerializedName("colors") val colors: Colors = Colors(),
    @SerializedName("email") val email: Email= Email(),
    @SerializedName("pdf_path") private val _pdfPath: String? = "",
    @SerializedName("copyright") private val _copyright: String? = "",
    @SerializedName("enabled_modules") val enabledModules: EnabledModules = EnabledModules(),
    @SerializedName("pdf_name") private val _pdfName: String? = "",
    @SerializedName("pdf_slugs") private val _pdfSlugs: String? = "",
    @SerializedName("pdf_item_size") private val _pdfItemSize: String? = "50px",
) {
    /**
     * Recomputed on every read and never cached, so each access decodes the image again.
     */
    val logo get(): Bitmap {
        var logo: Bitmap? = null

        // Only the empty string skips ImageHelper.getBitmap. If the lookup yields null,
        // first_audit_logo is decoded from resources instead.
        if(_logo != "")
            logo = ImageHelper.getBitmap(_logo)

        if(logo == null)
            logo = BitmapFactory.decodeResource(App.instance!!.resources, R.drawable.first_audit_logo)

        return logo!!
    }

    val drawableLogo: Drawable? get(){
        var logo:Bitmap? = null

        if(!_logo.isNullOrEmpty())
            // Both null and empty values are skipped here. A decoded bitmap goes through scale(50)
            // and is then wrapped as a BitmapDrawable; otherwise the firstaudit_icon drawable is
            // returned.
            logo = ImageHelper.getBitmap(_logo)?.scale(50)

        return if(logo != null)
            BitmapDrawable(App.instance!!.resources, logo)
        else
            App.instance!!.drawable(R.drawable.firstaudit_icon)
    }

    /**
     * Null and empty both become "default".
     */
    val appAlias get(): String = if(_appAlias.isNullOrEmpty()) "default" else _appAlias
    val pdfPath get(): String = _pdfPath ?: ""
    val copyright get(): String = _copyright ?: ""
    val pdfName get(): String = _pdfName ?: ""
    val pdfSlugs get(): String = _pdfSlugs ?: ""
    /**
     * A JSON null for pdf_item_size yields "50px" here rather than null.
     */
    val pdfItemSize get(): String = _pdfItemSize ?: "50px"
}
