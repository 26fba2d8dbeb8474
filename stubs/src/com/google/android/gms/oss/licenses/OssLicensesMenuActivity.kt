// Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity (play-services-oss-licenses), written from this app's callers.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

/** Lists the open source libraries this app is built with, each with its licence. */
class OssLicensesMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = TITLE
        val list = ListView(this)
        // Unlike the real activity, which reads the licence list generated at build time and opens
        // a licence's full text on tap, this shows a fixed list with no tap handling.
        list.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            LIBRARIES.map { (name, licence) -> "$name\n$licence" }
        )
        setContentView(list)
    }

    companion object {
        const val TITLE = "Open source licenses"

        /** Library name to licence name. */
        val LIBRARIES: List<Pair<String, String>> = listOf(
            "AndroidX (AppCompat, Core, RecyclerView, ConstraintLayout, Preference, ...)" to "Apache License 2.0",
            "Material Components for Android" to "Apache License 2.0",
            "Volley" to "Apache License 2.0",
            "Gson" to "Apache License 2.0",
            "Dexter" to "Apache License 2.0",
            "Picasso" to "Apache License 2.0",
            "RoundedImageView" to "Apache License 2.0",
            "SignaturePad" to "Apache License 2.0",
            "MaterialDateTimePicker" to "Apache License 2.0",
            "ZXing" to "Apache License 2.0",
            "Kotlin Standard Library" to "Apache License 2.0"
        )
    }
}
