/*
 * Holds the module switches that arrive as JSON integers, one per key in the SerializedName
 * annotations, and exposes each of them as a Boolean property. The raw Ints are private
 * constructor fields, so Gson fills them by key while callers only see the derived getters. Each
 * getter compares its field against 1 on every read and caches nothing, so the object's whole
 * state is these integers.
 */
package com.jalneto.firstaudit.dpModel

import android.util.Log
import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to 0, so Kotlin also generates a no-argument constructor on the JVM,
 * and a key missing from the JSON leaves its flag at 0, which reads as disabled. The data class's
 * equals and copy work on the raw Ints, so an instance holding 2 differs from one holding 0 even
 * though both getters return false.
 */
data class EnabledModules (
    @SerializedName("Begehungsfragen") private val _begehungsFragen: Int = 0,
    @SerializedName("Kopfzeile_Einklappen") private val _kopfzeileEinklappen: Int = 0,
    @SerializedName("MultipleComments") private val _multipleComments: Int = 0,
    @SerializedName("RTF_In_Mail") private val _rTFInMail: Int = 0,
    @SerializedName("Only_Show_Question_In_PDF_For_Commentary") private val _onlyShowQuestionInPDFForCommentary: Int = 0,
    @SerializedName("Global_Signatures") private val _globalSignatures: Int = 0,
    @SerializedName("AuditorSignatureInSettings") private val _auditorSignatureInSettings: Int = 0,
    @SerializedName("EditChecklistDuration") private val _editChecklistDuration: Int = 0,
    @SerializedName("Question_Counter") private val _questionCounter: Int = 0,
    @SerializedName("multiLanguage") private val _multiLanguage: Int = 0,
    @SerializedName("show_checklist_locked_logo") private val _showChecklistLockedLogo: Int = 0,
    @SerializedName("enable_terms_for_Checklist") private val _enableTermsForChecklist: Int = 0,
    @SerializedName("enable_file_for_user") private val _enable_file_for_user: Int = 0,
    @SerializedName("Begehungsfragen_mit_QRCode") private val _begehungsfragen_mit_QRCode: Int = 0,
    @SerializedName("enable_tourdata_checkout") private val _enable_tourdata_checkout: Int = 0,
    @SerializedName("enable_hide_send_button") private val _enable_hide_send_button: Int = 0,
    @SerializedName("enable_uniqueId_tour") private val _enable_uniqueId_tour: Int = 0,
    @SerializedName("hideNotCheckedAnswer") private val _hideNotCheckedAnswer: Int = 0,
    @SerializedName("showNotVisibleQuestion") private val _showNotVisibleQuestion: Int = 0,
    @SerializedName("showDataFromPreviousChecklist") private val _showDataFromPreviousChecklist: Int = 0,
    @SerializedName("deficiency_typelist") private val _deficiencyTypeList: Int = 0,
    @SerializedName("shiftbook") private val _shiftBook: Int = 0,
) {
    // Only the exact value 1 turns a module on: 1 gives true, while 0, 2 or -1 all give false.
    // Every getter below uses the same test.
    val begehungsFragen : Boolean
        get() = (_begehungsFragen == 1)

    // Backed by the Begehungsfragen_mit_QRCode key, which is separate from Begehungsfragen above,
    // so either can be on without the other.
    val begehungsfragenMitQRCode : Boolean
        get() = (_begehungsfragen_mit_QRCode == 1)

    val kopfzeileEinklappen : Boolean
        get() = (_kopfzeileEinklappen == 1)

    val multipleComments : Boolean
        get() = (_multipleComments == 1)

    val rTFInMail : Boolean
        get() = (_rTFInMail == 1)

    val onlyShowQuestionInPDFForCommentary : Boolean
        get() = (_onlyShowQuestionInPDFForCommentary == 1)

    val globalSignatures : Boolean
        get() = (_globalSignatures == 1)

    val auditorSignatureInSettings : Boolean
        get() = (_auditorSignatureInSettings == 1)

    val editChecklistDuration : Boolean
        get() {
            // Logs the raw integer under the tag activityAge on every read, before the usual test
            // against 1.
            Log.d("activityAge", "edit checklist duration is: $_editChecklistDuration")
            return (_editChecklistDuration == 1)
        }

    val questionCounter : Boolean
        get() = (_questionCounter == 1)

    val multiLanguage : Boolean
        get() = (_multiLanguage == 1)

    val showChecklistLockedLogo : Boolean
        get() = (_showChecklistLockedLogo == 1)

    val enableTermsForChecklist : Boolean
        get() = (_enableTermsForChecklist == 1)

    val enableFileForUser : Boolean
        get() = (_enable_file_for_user == 1)

    val enableTourDataCheckout : Boolean
        get() = (_enable_tourdata_checkout == 1)

    val enableHideSendButton : Boolean
        get() = (_enable_hide_send_button == 1)

    // Reads the enable_uniqueId_tour key, although the property name leaves out the tour part.
    val enableUniqueId : Boolean
        get() = (_enable_uniqueId_tour == 1)

    val hideNotCheckedAnswer : Boolean
        get() = (_hideNotCheckedAnswer == 1)

    val showNotVisibleQuestion : Boolean
        get() = (_showNotVisibleQuestion == 1)

    val showDataFromPreviousChecklist : Boolean
        get() = (_showDataFromPreviousChecklist == 1)

    val deficiencyTypeList : Boolean
        get() = (_deficiencyTypeList == 1)

    val shiftBook : Boolean
        get() = (_shiftBook == 1)
}
