/*
 * Turns colour settings delivered as semicolon-separated RGB strings into values for the app's
 * screens and its PDF output. Gson fills the private nullable string fields from JSON keys, and
 * each public property reads one of them on demand. Most properties split the string, convert the
 * first three parts to integers and pack them with Color.rgb into an opaque colour Int. They fall
 * back to a fixed RGB default when the string is null, empty or has fewer than three parts. Seven
 * of the PDF properties instead return the split parts as strings, or a default three-string list,
 * leaving conversion to the caller. No property caches its result, so every read parses again, and
 * the Int properties log each parse.
 */
package com.jalneto.firstaudit.dpModel

import android.graphics.Color
import android.util.Log

import com.google.gson.annotations.SerializedName

data class Colors(
     @SerializedName("c1")   private  val _c1 : String? = "",
     @SerializedName("c2")   private  val _c2 : String? = "",
     @SerializedName("c3")   private  val _c3 : String? = "",
     @SerializedName("c4")   private  val _c4 : String? = "",
     @SerializedName("c5")   private  val _c5 : String? = "",
     @SerializedName("c6")   private  val _c6 : String? = "",
     @SerializedName("c7")   private  val _c7 : String? = "",
     @SerializedName("c8")   private  val _c8 : String? = "",
     @SerializedName("c9")   private  val _c9 : String? = "",
     @SerializedName("c10")  private  val _c10 : String? = "",
     @SerializedName("c11")  private  val _c11 : String? = "",
     @SerializedName("c12")  private  val _c12 : String? = "",
     @SerializedName("c13")  private  val _c13 : String? = "",
     @SerializedName("c14")  private  val _c14 : String? = "",
     @SerializedName("c19")  private  val _c19 : String? = "",
     @SerializedName("c20")  private  val _c20 : String? = "",
     @SerializedName("c21")  private  val _c21 : String? = "",
     @SerializedName("c22")  private  val _c22 : String? = "",
     @SerializedName("c23")  private  val _c23 : String? = "",

     @SerializedName("pdf_c1")  private  val _pdfC1 : String? = "",
     @SerializedName("pdf_c2")  private  val _pdfC2 : String? = "",
     @SerializedName("pdf_c3")  private  val _pdfC3 : String? = "",
     @SerializedName("pdf_c4")  private  val _pdfC4 : String? = "",
     @SerializedName("pdf_c5")  private  val _pdfC5 : String? = "",
     @SerializedName("pdf_c6")  private  val _pdfC6 : String? = "",
     @SerializedName("pdf_c7")  private  val _pdfC7 : String? = "",
     @SerializedName("pdf_c8")  private  val _pdfC8 : String? = "",
     @SerializedName("pdf_c9")  private  val _pdfC9 : String? = "",
     @SerializedName("pdf_c10") private  val _pdfC10 : String? = ""
)
{
    // Every Int property from here on has this shape: a present value is split on semicolons and
    // its first three parts become red, green and blue, while an absent or too-short value yields
    // a hard-coded default. The getter runs on each read, so the split, the parsing and the log
    // call repeat every time the colour is used.
    val  c1 : Int
        get() {
            // Only null or the empty string skips parsing and goes straight to the fallback.
            if(!_c1.isNullOrEmpty()) {
                // The !! cannot throw because the check above has excluded null. Splitting on the
                // regex ";" acts as a plain semicolon split, and Kotlin keeps a trailing empty
                // part, so "10;20;30;" gives four parts.
                val split = _c1!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                // Three or more parts pass and anything after the third is ignored, so "10;20;30;"
                // still parses as (10, 20, 30); one or two parts, including a single value with no
                // semicolon, fall back.
                return if (split.size >= 3) {
                    // toInt accepts only an optionally signed run of digits, so a value with
                    // spaces such as "10; 20; 30" throws NumberFormatException out of this getter
                    // instead of falling back. Components are expected in 0..255, and Color.rgb
                    // adds a fully opaque alpha.
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    // For c1 the too-short case and the absent case return the same default, so
                    // the result does not show whether a setting was malformed or missing.
                    Color.rgb(46, 57, 64)
                }
            }else{
                // Logs the raw value, which is null or empty here, with a fixed size of 0 since
                // nothing was split.
                Log.d("configurationColor", "$_c1 Size :0")
                return  Color.rgb(46, 57, 64)

            }

        }

    // Worked example: "255;128;0" parses to Color.rgb(255, 128, 0), the opaque Int 0xFFFF8000,
    // while "255;128" has only two parts and gives the default (119, 204, 230).
    val  c2 : Int
        get() {
            if(!_c2.isNullOrEmpty()) {
                val split = _c2!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(119, 204, 230)
                }
            }else{
                Log.d("configurationColor", "$_c2 Size :0")
                return  Color.rgb(119, 204, 230)

            }
        }

    // Defaults repeat across properties as separate literals: c1, c3, c11 and c13 share (46, 57,
    // 64), and c2 and c14 share (119, 204, 230), so changing one default does not change the
    // others.
    val  c3 : Int
        get() {
            if(!_c3.isNullOrEmpty()) {
                val split = _c3!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(46, 57, 64)
                }
            }else{
                Log.d("configurationColor", "$_c3 Size :0")
                return  Color.rgb(46, 57, 64)

            }
        }

    // The white default (255, 255, 255) is also used by c12 and c22.
    val  c4 : Int
        get() {
            if(!_c4.isNullOrEmpty()) {
                val split = _c4!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(255, 255, 255)
                }
            }else{
                Log.d("configurationColor", "$_c4 Size :0")
                return  Color.rgb(255, 255, 255)

            }
        }

    val  c5 : Int
        get() {
            if(!_c5.isNullOrEmpty()) {
                val split = _c5!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(92, 114, 128)
                }
            }else{
                Log.d("configurationColor", "$_c5 Size :0")
                return  Color.rgb(92, 114, 128)

            }
        }

    // The black default is opaque, the Int 0xFF000000 rather than 0, so testing the result against
    // 0 or Color.TRANSPARENT will not match it; c8, c21 and c23 default to the same colour.
    val  c6 : Int
        get() {
            if(!_c6.isNullOrEmpty()) {
                val split = _c6!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(0, 0, 0)
                }
            }else{
                Log.d("configurationColor", "$_c6 Size :0")
                return  Color.rgb(0, 0, 0)

            }
        }

    // c7 and c20 both default to (204, 204, 204), and pdfC9 returns the same numbers as strings.
    val  c7 : Int
        get() {
            if(!_c7.isNullOrEmpty()) {
                val split = _c7!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(204, 204, 204)
                }
            }else{
                Log.d("configurationColor", "$_c7 Size :0")
                return  Color.rgb(204, 204, 204)

            }
        }

    val  c8 : Int
        get() {
            if(!_c8.isNullOrEmpty()) {
                val split = _c8!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(0, 0, 0)
                }
            }else{
                Log.d("configurationColor", "$_c8 Size :0")
                return  Color.rgb(0, 0, 0)

            }
        }

    // The (233, 233, 233) default appears again as strings in pdfC4.
    val  c9 : Int
        get() {
            if(!_c9.isNullOrEmpty()) {
                val split = _c9!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(233, 233, 233)
                }
            }else{
                Log.d("configurationColor", "$_c9 Size :0")
                return  Color.rgb(233, 233, 233)

            }
        }

    // (210, 210, 210) here matches the too-short fallback of pdfC6 to pdfC8, but not the defaults
    // they return when the value is absent.
    val  c10 : Int
        get() {
            if(!_c10.isNullOrEmpty()) {
                val split = _c10!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(210, 210, 210)
                }
            }else{
                Log.d("configurationColor", "$_c10 Size :0")
                return  Color.rgb(210, 210, 210)

            }
        }

    val  c11 : Int
        get() {
            if(!_c11.isNullOrEmpty()) {
                val split = _c11!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(46, 57, 64)
                }
            }else{
                Log.d("configurationColor", "$_c11 Size :0")
                return  Color.rgb(46, 57, 64)

            }
        }

    val  c12 : Int
        get() {
            if(!_c12.isNullOrEmpty()) {
                val split = _c12!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(255, 255, 255)
                }
            }else{
                Log.d("configurationColor", "$_c12 Size :0")
                return  Color.rgb(255, 255, 255)

            }
        }

    val  c13 : Int
        get() {
            if(!_c13.isNullOrEmpty()) {
                val split = _c13!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(46, 57, 64)
                }
            }else{
                Log.d("configurationColor", "$_c13 Size :0")
                return  Color.rgb(46, 57, 64)

            }
        }

    val  c14 : Int
        get() {
            if(!_c14.isNullOrEmpty()) {
                val split = _c14!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(119, 204, 230)
                }
            }else{
                Log.d("configurationColor", "$_c14 Size :0")
                return  Color.rgb(119, 204, 230)

            }
        }
    val  c19 : Int
        get() {
            // A value of only whitespace, such as " ", passes this check, splits into one part and
            // gets the default, whereas " ; ; " has three parts and throws when converted.
            if(!_c19.isNullOrEmpty()) {
                val split = _c19!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(106, 106, 106)
                }
            }else{
                Log.d("configurationColor", "$_c19 Size :0")
                return  Color.rgb(106, 106, 106)

            }
        }

    val  c20 : Int
        get() {
            if(!_c20.isNullOrEmpty()) {
                val split = _c20!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(204, 204, 204)
                }
            }else{
                // Unlike the earlier properties, c20 to c23 log nothing when the value is absent,
                // so only parsed values appear under the configurationColor tag.
                return  Color.rgb(204, 204, 204)

            }
        }
    val  c21 : Int
        get() {
            if(!_c21.isNullOrEmpty()) {
                val split = _c21!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(0, 0, 0)
                }
            }else{
                return  Color.rgb(0, 0, 0)

            }
        }
    val  c22 : Int
        get() {
            if(!_c22.isNullOrEmpty()) {
                val split = _c22!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(255, 255, 255)
                }
            }else{
                return Color.rgb(255, 255, 255)

            }
        }
    val  c23 : Int
        get() {
            if(!_c23.isNullOrEmpty()) {
                val split = _c23!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(0, 0, 0)
                }
            }else{
                return Color.rgb(0, 0, 0)

            }
        }



    // Returns the split parts unconverted and unchecked, so the list length follows the input:
    // "46;57" gives two elements, "1;2;3;" gives four with an empty last one, and " 1;2;3" keeps
    // the leading space. Code that reads three components from this list must check its size and
    // parse each string itself.
    val pdfC1: List<String> get() {
        return if(_pdfC1!=null){
            // Once null is ruled out, length == 0 covers the same case as isNullOrEmpty in the Int
            // getters; the default strings are the same numbers as c1's default.
            if(_pdfC1.length==0){
                listOf("46","57","64")
            }else{
                val split = _pdfC1.split(";".toRegex())
                split
            }

        }else{
            listOf("46","57","64")
        }
    }

    // The default strings match c2's fallback numbers, (119, 204, 230).
    val pdfC2: List<String> get() {
        return if(_pdfC2!=null){

            if(_pdfC2.length==0){
                listOf("119","204","230")
            }else{
                val split = _pdfC2.split(";".toRegex())
                split
            }

        }else{
            listOf("119","204","230")
        }
    }

    // This default equals c5's (92, 114, 128), written as strings.
    val pdfC3: List<String> get() {

        return if(_pdfC3!=null){

            if(_pdfC3.length==0){
                listOf("92","114","128")
            }else{
                val split = _pdfC3.split(";".toRegex())
                split
            }

        }else{
            listOf("92","114","128")
        }
    }
    val pdfC4: List<String> get() {
        return if(_pdfC4!=null){

            if(_pdfC4.length==0){
                listOf("233","233","233")
            }else{
                val split = _pdfC4.split(";".toRegex())
                split
            }

        }else{
            listOf("233","233","233")
        }
    }
    // Null or empty yields white as strings, but a value like "255" yields a one-element list, not
    // the default.
    val pdfC5: List<String> get() {
        return if(_pdfC5!=null){

            if(_pdfC5.length==0){
                listOf("255","255","255")
            }else{
                val split = _pdfC5.split(";".toRegex())
                split
            }

        }else{
            listOf("255","255","255")
        }
    }
    // pdfC6 has two different fallbacks: a present value with fewer than three parts, e.g.
    // "118;200", gives grey (210, 210, 210), while null or empty gives (118, 200, 6).
    val pdfC6: Int
        get() {
            if (!_pdfC6.isNullOrEmpty()) {
                val split = _pdfC6!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(210, 210, 210)
                }
            } else {
                Log.d("configurationColor", "$_pdfC6 Size :0")
                return Color.rgb(118, 200, 6)

            }
        }
    // Same split as pdfC6: "221;66" gives (210, 210, 210), but an absent value gives (221, 66, 6).
    val pdfC7: Int
        get() {
            if(!_pdfC7.isNullOrEmpty()) {
                val split = _pdfC7!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(210, 210, 210)
                }
            }else{
                Log.d("configurationColor", "$_pdfC7 Size :0")
                return  Color.rgb(221, 66, 6)

            }
        }
    // Here the two fallbacks are close but distinct: a short value gives (210, 210, 210) and an
    // absent one gives (213, 213, 213).
    val pdfC8: Int
        get() {
            if(!_pdfC8.isNullOrEmpty()) {
                val split = _pdfC8!!.split(";".toRegex())
                Log.d("configurationColor", "$split Size :${split.size}")
                return if (split.size >= 3) {
                    Color.rgb(split[0].toInt(), split[1].toInt(), split[2].toInt())
                } else {
                    Color.rgb(210, 210, 210)
                }
            }else{
                Log.d("configurationColor", "$_pdfC8 Size :0")
                return  Color.rgb(213, 213, 213)

            }
        }

    // As with the other list properties, a non-empty value is returned as raw parts, and only null
    // and empty get the default.
    val pdfC9: List<String> get() {
        return if(_pdfC9!=null){

            if(_pdfC9.length==0){
                listOf("204","204","204")
            }else{
                val split = _pdfC9.split(";".toRegex())
                split
            }

        }else{
            listOf("204","204","204")
        }
    }
    // The default is black as the strings "0", "0", "0"; being text, they still have to be parsed
    // before use, as with every list property here.
    val pdfC10: List<String> get() {
        return if(_pdfC10!=null){

            if(_pdfC10.length==0){
                listOf("0","0","0")
            }else{
                val split = _pdfC10.split(";".toRegex())
                split
            }

        }else{
            listOf("0","0","0")
        }
    }
}
