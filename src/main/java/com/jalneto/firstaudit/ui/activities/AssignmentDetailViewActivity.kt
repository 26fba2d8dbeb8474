/*
 * Shows one assignment, loaded from Realm by the "AssignmentID" intent extra, and sends its
 * buttons to editing, signing, PDF preview, sending and, for type 1 assignments, a check-out and
 * check-in sync. onCreate calls initialize, which loads the row and styles the views. onResume
 * calls reConfigureView, which reloads the row and refreshes the step marks. Sending and check-in
 * both work in two phases: while isDataUploaded is false they post the assignment JSON; otherwise
 * they queue the not yet uploaded images of each question's first answer and upload them one at a
 * time through uploadImage and isUploadImageCompleted, using the three counter fields, and then
 * call a completion endpoint. Check-out fetches from the server, then downloadAllImageFor stores
 * signatures and downloads images one by one before checkOutCompleted; every network result goes
 * to a callback object built with this activity.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FASlug
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.deleteFileFromDB
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.getPercentage
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.isUrlValid
import com.jalneto.firstaudit.extensions.loadingScreenChangInfo
import com.jalneto.firstaudit.extensions.loadingScreenChangProgress
import com.jalneto.firstaudit.extensions.loadingScreenChangStatus
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.EditChecklistHelper
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistActivity
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.FileData
import com.jalneto.firstaudit.utility.WebService
import com.jalneto.firstaudit.utility.setOnCLick
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlin.random.Random

import org.jetbrains.anko.startActivity

/**
 * Implements DelegateAlertDialog so that dialog answers come back through confirmOnClick.
 */
class AssignmentDetailViewActivity : AppCompatActivity(), DelegateAlertDialog {

    /**
     * Null until initialize finds the row, and replaced by a fresh query in every reConfigureView.
     * Most handlers dereference it with !!, so they rely on the query having matched.
     */
    private var faAssignment: FAAssignment? = null
    /**
     * Set to true when the finalize check reports missing required items. It is handed to the edit
     * screen on the next launch there and reset to false right after that launch, so it applies to
     * one launch only.
     */
    private var isRequiredQuestions: Boolean = false
    /**
     * Read once in onCreate from the connectWithAPI2Key preference, with true when the key is
     * missing; onButtonSendClick uses it to choose the parse URL and the upload format.
     */
    private var newApi:Boolean = false
    /**
     * Assigned first thing in onCreate, before any click handler can run.
     */
    lateinit var alertDialogHelper: AlertDialogHelper
    /**
     * Number of images queued for the current batch. The batch counts as finished when
     * imageUploadedSuccess plus imageUploadedFailed equals it; all three counters are reset to
     * zero before each batch is built.
     */
    var imageUploadedCount = 0
    var imageUploadedSuccess = 0
    var imageUploadedFailed = 0
    /**
     * Created lazily on the first send or check-in and then reused, so every image file name from
     * this activity instance starts with the same prefix, for example "123_AB".
     */
    var identifier = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignment_detail_view)
        alertDialogHelper = AlertDialogHelper(this)
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to true, so the v2 URLs are used unless the preference is explicitly off.
        newApi = sharedPrefs.getBoolean(resources.getString(R.string.connectWithAPI2Key), true)

        // Runs before the click handlers are registered; the handlers need faAssignment, which
        // initialize loads.
        initialize()

        findViewById<ImageView>(R.id.buttonBackImageEditor).setOnClickListener {
            finish()
        }

        findViewById<ConstraintLayout>(R.id.buttonEditAssignmentDetail).setOnClickListener {
            onButtonEditClick()
        }

        findViewById<ConstraintLayout>(R.id.buttonSign).setOnClickListener {
            onButtonFinalizeClick()
        }

        //Hide button if it is true
        if (!resources.getBoolean(R.bool.hideSendButton) && !configurationModules.enabledModules.enableHideSendButton) {
            // The send handler is only registered when neither the resource flag nor the module
            // flag hides the button; configureView applies the same two flags to the button's
            // visibility.
            val sendButton = findViewById<ConstraintLayout>(R.id.buttonSend)
            sendButton.setOnCLick(1000) {
                //Prevent to upload twice when some what user double clicked
                onButtonSendClick()
            }
        } else {
            // When hidden, the button gets no handler at all.
            findViewById<ConstraintLayout>(R.id.buttonSend).visibility =
                View.GONE
        }
        // The sync button may be missing from the layout, so the lookup result is null-checked
        // before a listener is attached.
        val sync = findViewById<ConstraintLayout>(R.id.buttonSync)
        sync?.setOnClickListener {
            // A "verschickt" assignment cannot be synced. Otherwise a checked-out assignment is
            // checked in without finishing, and any other assignment is checked out.
            if(faAssignment!!.state == "verschickt"){
                AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.checklist_is_already_signed)
            }
            else{
                if (faAssignment!!.isCheckedOut) {
                    // isFinish false here makes the final step of the check-in call
                    // checkInAssignmentCompleted rather than setIsFinish.
                    onButtonCheckInClick(false)
                } else {
                    onButtonCheckOutClick()
                }
            }
        }
    }

    /**
     * Only called from initialize once faAssignment is known to be non-null. Colors come from
     * configurationModules: c1 for the background, c2 for button backgrounds, c3 for button text
     * and c4 for the header text.
     */
    private fun configureView() {
        // Locks the screen to portrait while this activity is shown.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        changStatusBarColor(configurationModules.colors.c1)
        findViewById<ConstraintLayout>(R.id.AssignmentDetailViewLayout).setBackgroundColor(
            configurationModules.colors.c1
        )
        findViewById<ImageView>(R.id.buttonBackImageEditor).setBackgroundColor(
            configurationModules.colors.c2
        )
        findViewById<TextView>(R.id.editTxtImageEditor).setTextColor(
            configurationModules.colors.c4
        )
        findViewById<TextView>(R.id.editTxtAssignmentDetails).setTextColor(
            configurationModules.colors.c4
        )

        findViewById<ConstraintLayout>(R.id.buttonEditAssignmentDetail).setBackgroundColor(
            configurationModules.colors.c2
        )
        findViewById<TextView>(R.id.editTxtEditAssignmentDetail).setBackgroundColor(
            configurationModules.colors.c2
        )
        findViewById<TextView>(R.id.editTxtEditAssignmentDetail).setTextColor(
            configurationModules.colors.c3
        )

        val sync = findViewById<ConstraintLayout>(R.id.buttonSync)
        if (sync != null) {
            // The sync button exists only for type 1 assignments; every other type hides it.
            if (faAssignment!!.type != 1) {
                sync.visibility = View.GONE
            } else {
                sync.visibility = View.VISIBLE
                sync.setBackgroundColor(configurationModules.colors.c2)
                findViewById<TextView>(R.id.buttonSyncChecklist).setBackgroundColor(
                        configurationModules.colors.c2
                )
                findViewById<TextView>(R.id.buttonSyncChecklist).setTextColor(
                        configurationModules.colors.c3
                )
            }
        }

        val signLayout = findViewById<ConstraintLayout>(R.id.buttonSign)
        // Signing is offered only when the auditor may finish the assignment.
        if (faAssignment!!.auditorCanFinish){
            signLayout.visibility = View.VISIBLE
            signLayout.setBackgroundColor(
                    configurationModules.colors.c2
            )
            findViewById<TextView>(R.id.buttonFinalizeChecklist).setBackgroundColor(
                    configurationModules.colors.c2
            )
            findViewById<TextView>(R.id.buttonFinalizeChecklist).setTextColor(
                    configurationModules.colors.c3
            )
        }
        else{
            signLayout.visibility = View.GONE
        }


        val sendButton = findViewById<ConstraintLayout>(R.id.buttonSend)

        //Hide button if it is true
        if (!sendButton.resources.getBoolean(R.bool.hideSendButton) && !configurationModules.enabledModules.enableHideSendButton) {
            if (faAssignment!!.auditorCanFinish) {
                sendButton.visibility = View.VISIBLE
                sendButton.setBackgroundColor(
                    configurationModules.colors.c2
                )
                findViewById<TextView>(R.id.editTxtSendChecklist).setBackgroundColor(
                    configurationModules.colors.c2
                )
                findViewById<TextView>(R.id.editTxtSendChecklist).setTextColor(
                    configurationModules.colors.c3
                )
            } else {
                sendButton.visibility = View.GONE
            }
        } else {
            sendButton.visibility = View.GONE
        }

        // When App.prefsDefault is null the flag falls back to false, so the PDF button is shown.
        val hidePdfButton = App.prefsDefault?.getBoolean(resources.getString(R.string.hidePdfButton), false) ?: false
        val createPdfButton = findViewById<ConstraintLayout>(R.id.buttonSendCreatePDF)
        if(hidePdfButton){
            createPdfButton.visibility = View.GONE
        }
        else{
            createPdfButton.visibility = View.VISIBLE
            createPdfButton.setBackgroundColor(
                    configurationModules.colors.c2
            )
            // The click listener is attached only when the button is visible.
            createPdfButton.setOnClickListener {
                onButtonCreatePDFClick()
            }
        }
        // The label colors are applied even when the PDF button is hidden.
        findViewById<TextView>(R.id.editTxtCreatePDF).setBackgroundColor(
            configurationModules.colors.c2
        )
        findViewById<TextView>(R.id.editTxtCreatePDF).setTextColor(
            configurationModules.colors.c3
        )
    }

    // Init Layout
    private fun initialize() {
        // Takes the first FAAssignment whose id equals the intent extra. If no row matches,
        // faAssignment stays null and none of the styling or texts below are applied.
        faAssignment = FAAssignment().queryFirst {
            equalTo(
                "id",
                intent.getStringExtra("AssignmentID")
            )
        }

        faAssignment?.let {
            configureView()
            // The title is the checklist name; faChecklist is asserted to be present.
            findViewById<TextView>(R.id.editTxtImageEditor).text = it.faChecklist!!.name
            // The details text lists slug names in ShowOrderComparator order, one per line, each
            // ending in a newline. Slugs with an empty name or a showOrder of 0 are skipped. For
            // example, ("A", order 1), ("", order 2) and ("B", order 0) give "A\n".
            val details = it.faSlugs.sortedWith(ShowOrderComparator())
                    .fold("") { acc: String, slug: FASlug ->
                        var text = acc
                        if (slug.name != "" && slug.showOrder != 0) {
                            text += slug.name + "\n"
                        }
                        text
                    }
            findViewById<TextView>(R.id.editTxtAssignmentDetails).text = details
        }
    }




    // Change Synchron channel Icons and Text
    private fun changeSendButtonText(faAssignment: FAAssignment) {
        // Updates the sync button, not the send button: a checked-out assignment shows the locked
        // icon with the Sync text, and any other assignment shows the unlocked icon with the
        // CheckOut text. Safe calls skip the update when the views are missing from the layout.
        if (faAssignment.isCheckedOut) {
            findViewById<ImageView>(R.id.imageViewSyncChecked)?.setImageResource(R.drawable.ic_locked_icon)
            findViewById<TextView>(R.id.buttonSyncChecklist)?.text = string(R.string.assignmentDetail_button_Sync)
        } else {
            findViewById<ImageView>(R.id.imageViewSyncChecked)?.setImageResource(R.drawable.ic_ununlocked_icon)
            findViewById<TextView>(R.id.buttonSyncChecklist)?.text = string(R.string.assignmentDetail_button_CheckOut)
        }
    }

    /**
     * Reloads the assignment so that changes saved by the edit, sign or finish screens, or by
     * confirmOnClick, show up here. It only toggles marks and typefaces; visibility of the buttons
     * stays as configureView set it.
     */
    fun reConfigureView() {
        faAssignment = FAAssignment().queryFirst { equalTo("id", intent.getStringExtra("AssignmentID")) }

        // The "inBearbeitung" state marks the edit step as done; this branch only sets the mark
        // and never clears it.
        if (faAssignment!!.state.equals("inBearbeitung", ignoreCase = true)) {
            findViewById<TextView>(R.id.editTxtEditAssignmentDetail).setTypeface(null, Typeface.BOLD)
            findViewById<ImageView>(R.id.imageViewEditAssignmentChecked).visibility = View.VISIBLE
        }

        // isSigned is asserted non-null; the sign step shows bold with a check mark only while it
        // is true.
        if (faAssignment!!.isSigned!!) {
            findViewById<TextView>(R.id.buttonFinalizeChecklist).setTypeface(null, Typeface.BOLD)
            findViewById<ImageView>(R.id.imageViewSignAssignmentChecked).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.buttonFinalizeChecklist).setTypeface(null, Typeface.NORMAL)
            findViewById<ImageView>(R.id.imageViewSignAssignmentChecked).visibility = View.GONE
        }
        // "verschickt" marks every step as done. Any other state clears only the send step mark.
        if (faAssignment!!.state.equals("verschickt", ignoreCase = true)) {
            findViewById<TextView>(R.id.editTxtEditAssignmentDetail).setTypeface(null, Typeface.BOLD)
            findViewById<ImageView>(R.id.imageViewEditAssignmentChecked).visibility = View.VISIBLE
            findViewById<TextView>(R.id.editTxtSendChecklist).setTypeface(null, Typeface.BOLD)
            findViewById<ImageView>(R.id.imageButtonSelectAssignment).visibility = View.VISIBLE
            findViewById<TextView>(R.id.buttonFinalizeChecklist).setTypeface(null, Typeface.BOLD)
            findViewById<ImageView>(R.id.imageViewSignAssignmentChecked).visibility = View.VISIBLE
            findViewById<TextView>(R.id.buttonSyncChecklist).setTypeface(null, Typeface.BOLD)
            findViewById<ImageView>(R.id.imageViewSyncChecked).setImageResource(R.drawable.ic_ununlocked_icon)
        } else {
            findViewById<TextView>(R.id.editTxtSendChecklist).setTypeface(null, Typeface.NORMAL)
            findViewById<ImageView>(R.id.imageButtonSelectAssignment).visibility = View.GONE
        }

        // Runs last, so its icon choice replaces the unlocked icon set in the "verschickt" branch
        // whenever the assignment is still checked out.
        changeSendButtonText(faAssignment!!)
    }

    /**
     * The branches are tested in order, so the first match wins. For example, a type 1 assignment
     * that is "verschickt" but not checked out gets the check-out notice, not the already-signed
     * one.
     */
    private fun onButtonEditClick() {
        val assignment = faAssignment

        when {
            assignment!!.type == 1 && !assignment.isCheckedOut -> AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.collaborative_alertBody_muss_checkout)

            assignment.state.equals("verschickt", ignoreCase = true) -> {
                val message = getString(R.string.checklist_is_already_signed)
                val title = getString(R.string.responsibleSignature_alertTitle_notice)
                alertDialogHelper.alertMessage(context = this, message = message, title = title)
            }

            assignment.isSigned == true -> {
                val message = getString(R.string.error_checklist_signed)
                val title = getString(R.string.responsibleSignature_alertTitle_notice)
                alertDialogHelper.alertMessage(context = this,message = message,title = title)
            }

            else -> {
                // A timeStamp of 0 means it was never set, so it is only set the first time
                // editing starts.
                if (assignment.timeStamp == 0.toLong()) {
                    assignment.timeStamp = System.currentTimeMillis()
                }
                // Clearing the flag makes the next send or check-in post the assignment JSON again
                // instead of going straight to image uploads.
                assignment.isDataUploaded = false
                assignment.createOrUpdate()

                // With the globalSignatures module the user goes through GlobalSignatureActivity
                // first, which gets the same values plus the holding user's name.
                if (configurationModules.enabledModules.globalSignatures) {
                    startActivity<GlobalSignatureActivity>("AssignmentID" to assignment.id, "userName" to assignment.holdByUser, "isRequiredQuestions" to isRequiredQuestions, "canFinish" to faAssignment!!.auditorCanFinish)
                } else {
                    EditChecklistActivity.launch(this, assignment.id, isRequiredQuestions, canFinish = faAssignment!!.auditorCanFinish)
                }
                // Reset after the launch, so the missing-items hint reaches only one edit session.
                isRequiredQuestions = false
            }
        }
    }

    /**
     * Order again decides: the check-out requirement comes first, then the "inbearbeitung" state,
     * then "verschickt", and any other state gets the not-editable notice.
     */
    private fun onButtonFinalizeClick() {
        val assignment = faAssignment

        when {
            assignment!!.type == 1 && !assignment.isCheckedOut -> AlertDialogUtility(this)
                .showMessage(R.string.noticeLabel, R.string.collaborative_alertBody_muss_checkout)

            assignment.state.equals("inbearbeitung", ignoreCase = true) -> if (assignment.isSigned == true) {
                // A signed assignment must first lose its signature; the confirmation result is
                // handled by FinalizeConfirmCallback, which receives this assignment and activity.
                AlertDialogUtility(this).alertConfirmMessage(R.string.noticeLabel, R.string.confirmIMySelfSignatureDelete, alertCallBack = FinalizeConfirmCallback(assignment, this))
            } else finalizeChecklist(assignment.id, true, true) { text, isHasQuestion ->
                if (isHasQuestion) {
                    isRequiredQuestions = true
                    AlertDialogUtility(this).showMessage(R.string.noticeLabel, messageText = text)
                } else {
                    isRequiredQuestions = false
                    if (assignment.timeStamp == 0.toLong()) {
                        assignment.timeStamp = System.currentTimeMillis()
                        assignment.createOrUpdate()
                    }
                    startActivity<FinishChecklistViewActivity>("AssignmentID" to assignment.id)
                }
            }

            assignment.state.equals("verschickt", ignoreCase = true) -> {
                val message = getString(R.string.checklist_is_already_signed)
                val title = getString(R.string.responsibleSignature_alertTitle_notice)
                alertDialogHelper.alertMessage(context = this, message = message, title = title)
            }

            else -> {
                val message = getString(R.string.error_checklist_not_edit)
                val title = getString(R.string.responsibleSignature_alertTitle_notice)
                alertDialogHelper.alertMessage(context = this, message = message, title = title)
            }
        }
    }

    /**
     * Unlike the edit handler, "verschickt" is tested before the check-out requirement, so a sent
     * assignment always gets the already-signed notice first.
     */
    private fun onButtonSendClick() {
        val assignment = faAssignment ?: return

        when{
            assignment.state.equals("verschickt", ignoreCase = true) ->{
                val message = getString(R.string.checklist_is_already_signed)
                val title = getString(R.string.responsibleSignature_alertTitle_notice)
                alertDialogHelper.alertMessage(context = this, message = message, title = title)

            }
            assignment.type == 1 && !assignment.isCheckedOut -> {
                AlertDialogUtility(this).showMessage(R.string.noticeLabel,R.string.collaborative_alertBody_muss_checkout)
            }
            // Only signed assignments are sent. For type 1 the send button means a finishing
            // check-in; for any other type the two-phase upload runs directly.
            assignment.isSigned == true -> {
                //Collaborative Confirm Button is checkIn
                if (assignment.type == 1){
                    onButtonCheckInClick(true)
                }
                else {
                    showLoadingScreen(string(R.string.login_label_loading), "Upload Data", "", configurationModules.colors.c2)

                    // Falls back to an empty token when none is stored.
                    val authToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
                    if (identifier.isEmpty()) identifier = createIdentifier()

                    // Phase one: post the assignment JSON. Phase two, the image queue, only runs
                    // on a later press once isDataUploaded is true.
                    if (!assignment.isDataUploaded) {
                        val useNewFormat = sharedPrefs.getValue(sharedPrefs.keyHaveUploadImage, false) as Boolean
                        // isUpload is true only when both the new-format preference and newApi are
                        // set. Its negation goes to prepareAssignmentForBackend, and the value
                        // itself goes to ChecklistSendCallback.
                        val isUpload = useNewFormat && newApi
                        val assignmentJson = AssignmentHelper.prepareAssignmentForBackend(assignment, !isUpload)
                        // If preparation returns null, no request is made here.
                        if (assignmentJson != null) {
                            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                            val url: String
                            // The path depends on the two flags: newApi with the new format gives
                            // /web/v2/appconnect/parseToAuditor, newApi alone gives
                            // /web/v2/appconnect/parse, and without newApi it is
                            // /web/appconnect/parse. Each is appended to the stored connection
                            // base, which is "" when the preference is missing.
                            if (newApi) {
                                url = if (useNewFormat) {
                                    sharedPref.getString(string(R.string.connection), "")!! +
                                            "/web/v2/appconnect/parseToAuditor"
                                } else {
                                    sharedPref.getString(string(R.string.connection), "")!! +
                                            "/web/v2/appconnect/parse"
                                }
                            } else {
                                url = sharedPref.getString(string(R.string.connection), "")!! +
                                        "/web/appconnect/parse"
                            }


                            WebService.sendChecklist(this, url, assignmentJson, assignment.id, authToken, ChecklistSendCallback(assignment, isUpload,this,authToken))
                        }

                    } else {
                        // Only the first answer of each question is scanned, and only images not
                        // yet marked uploaded are queued. The index counts every image of that
                        // answer, uploaded or not. For example, identifier "123_AB", checkListId
                        // 7, sortNumber 3 and index 1 give "123_AB_e7_q3_i1".
                        val imagesToUpload = arrayListOf<ImageInformation>()
                        imageUploadedCount = 0
                        imageUploadedSuccess = 0
                        imageUploadedFailed = 0
                        assignment.faChecklist?.faQuestions?.let { questions ->
                            for (question in questions) {
                                question.faAnswers.getOrNull(0)?.let { answer ->
                                    answer.faImage?.forEachIndexed { idx, image ->
                                        if (!image.isUploaded) {
                                            val fileName = "${identifier}_e${assignment.checkListId}_q${question.sortNumber}_i$idx"
                                            imagesToUpload.add(ImageInformation(image, fileName, question.questionID))
                                        }
                                    }
                                }
                            }
                        }
                        // The total is fixed before draining starts. With zero images,
                        // isUploadImageCompleted goes straight to the completion call.
                        imageUploadedCount = imagesToUpload.size
                        isUploadImageCompleted(assignment, imagesToUpload, authToken, true)
                    }
                }
            }
            else ->{
                // An unsigned "inbearbeitung" assignment gets the not-signed notice, and every
                // other state gets the not-editable one.
                val message: String = if(assignment.state.equals("inbearbeitung", ignoreCase = true))
                    getString(R.string.assignmentDetail_alertBody_notSigned)
                else getString(R.string.error_checklist_not_edit)
                val title = getString(R.string.responsibleSignature_alertTitle_notice)
                alertDialogHelper.alertMessage(context = this, message = message, title = title)
            }
        }
    }

    /**
     * Runs after each image and decides whether to upload the next one or to close the batch. The
     * batch is done when every counted image has a result or the queue is empty. With no failures,
     * a non type 1 assignment calls uploadCompleted, and a type 1 assignment calls
     * checkInAssignmentCompleted or setIsFinish depending on isFinish. Any failure instead shows
     * the failure count. For example, with a count of 3, 2 successes and 1 failure, the batch is
     * done and the alert reports 1 image.
     */
    fun isUploadImageCompleted(
        assignment: FAAssignment,
        imagesToUpload: ArrayList<ImageInformation>,
        authToken: String,
        isFinish: Boolean
    ) {
        if(imageUploadedSuccess + imageUploadedFailed == imageUploadedCount || imagesToUpload.size == 0) {
            if(imageUploadedFailed == 0 && assignment.type != 1) {
                loadingScreenChangStatus("complete upload")
                val url = App.prefsDefault?.getString(string(R.string.connection),"")!! +
                        "/web/v2/appconnect/uploadCompleted/" + assignment.id
                WebService.setEvaluationIsCompleted(this,url,authToken, UploadingCompletedCallback(assignment,this))
            }else if(imageUploadedFailed == 0 && assignment.type == 1&& !isFinish) {
                loadingScreenChangStatus("complete CheckIn")
                val url = App.prefsDefault?.getString(string(R.string.connection),"")!! +
                        "/web/v2/appconnect/checkInAssignmentCompleted/" + assignment.id
                WebService.fetchCollaborative(this,url,authToken, UploadImageCompletedCallback(assignment,this, isFinish = false))
            }else if(imageUploadedFailed == 0 && assignment.type == 1&& isFinish) {
                loadingScreenChangStatus("finish Assignment")
                val url = App.prefsDefault?.getString(string(R.string.connection),"")!! +
                        "/web/v2/appconnect/setIsFinish/" + assignment.id
                WebService.fetchCollaborative(this,url,authToken, UploadImageCompletedCallback(assignment,this, isFinish = true))
            }
            else{
                hideLoadingScreen()
                // The loading screen is hidden before the alert, and the assignment stays in phase
                // two, so a later press retries only the images still not marked uploaded.
                AlertDialogUtility(this).showMessage(R.string.noticeLabel, messageText = "$imageUploadedFailed Bilder konnten nicht hochgeladen werden. Bitte versuchen Sie es erneut.")
            }
        }
        else{
            // Not done yet, so the next queued image is started.
            uploadImage(assignment, imagesToUpload, authToken, isFinish)
        }
    }


    /**
     * Takes the head off the shared queue, so each call consumes exactly one item. The next item
     * is not started here; the callback receives the remaining queue, token and flag.
     */
    private fun uploadImage(
        assignment: FAAssignment,
        imagesToUpload: ArrayList<ImageInformation>,
        authToken: String,
        isFinish: Boolean
    ) {
        imagesToUpload.removeFirstOrNull()?.let {
            val file = File(it.faImage.path!!)
            if(file.exists()) {
                // Type 1 uploads the file bytes unchanged; every other type re-encodes the decoded
                // bitmap with the two values read under "pdfUploadSize" and "pdfUploadQuality",
                // the second one as an Int.
                val bytes = if (assignment.type == 1)
                    file.readBytes()
                else {
                    val pdfPref = ImageHelper.getPDFPreference(
                        "pdfUploadSize",
                        "pdfUploadQuality"
                    )

                    ImageHelper.convertBitmapToByteArray(
                        BitmapFactory.decodeFile(file.absolutePath),
                        pdfPref[0],
                        pdfPref[1].toInt()
                    )
                }

                // The server-side name is the generated name plus the local extension, for example
                // "123_AB_e7_q3_i1.jpg". MimeTypeMap returns null for an extension it does not
                // know.
                val fullName = it.fileName + "." + file.extension
                val fileMime =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                val fileUpload = FileData(fullName, bytes, fileMime)

                // The target URL carries both the question id and the image id, for example
                // .../imagetoquestion/42/9.
                val url =
                    "${App.prefsDefault?.getString(
                        string(R.string.connection),
                        ""
                    )!!}/web/v2/appconnect/imagetoquestion/${it.faQuestionId}/${it.faImage.imageId}"

                // ImageUploadCallback gets the queue item, this activity and the rest of the batch
                // state, which it needs to record the result and continue.
                WebService.uploadImage(
                    url,
                    fileUpload,
                    it.faImage.imageId,
                    authToken,
                    ImageUploadCallback(
                        it,
                        this,
                        assignment,
                        imagesToUpload,
                        authToken,
                        isFinish
                    )
                )
            } else {
                // A file that is gone counts as a failed upload, so the batch still comes to its end.
                imageUploadedFailed += 1
                // Continues the same batch with the next item, or closes it if this was the last
                // one.
                isUploadImageCompleted(assignment, imagesToUpload, authToken, isFinish)
            }

        } ?: run{
            // An empty queue goes back to the completion check, which then sees a size of 0 and
            // closes the batch.
            isUploadImageCompleted(assignment, imagesToUpload, authToken, isFinish)
        }
    }
    /**
     * Current epoch milliseconds plus two random letters from A to Z, joined by an underscore, for
     * example "123_QK".
     */
    private fun createIdentifier(): String {
        val list = ('A'..'Z').toList()
        val strLength = 2

        val suffix = (1..strLength)
            .map { Random.nextInt(0, list.size) }
            .map(list::get)
            .joinToString("")
        val calendarInstance = Calendar.getInstance()
        val prefix = calendarInstance.timeInMillis

        return "${prefix}_$suffix"
    }

    /**
     * PDF preview is only opened for signed assignments; otherwise the notice depends on whether
     * the state is "inbearbeitung".
     */
    private fun onButtonCreatePDFClick() {
        if (faAssignment!!.isSigned == true) {
            startActivity<PDFPreviewViewActivity>("AssignmentID" to faAssignment!!.id)
        } else {
            val message: String = if (faAssignment!!.state.equals("inbearbeitung", ignoreCase = true)) {
                getString(R.string.assignmentDetail_alertBody_notSigned)
            } else {
                getString(R.string.error_checklist_not_edit)
            }
            val title = getString(R.string.responsibleSignature_alertTitle_notice)
            alertDialogHelper.alertMessage(context = this, message = message, title = title)
        }
    }

    /**
     * Acts only when the reported button id equals the sign button's view id and the user
     * confirmed. It deletes both signature files, clears the fields, marks the assignment unsigned
     * and saves it.
     */
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        if (onClickButton == findViewById<ConstraintLayout>(R.id.buttonSign).id && confirm) {
            deleteFileFromDB(File(faAssignment!!.signature1 ?: ""))
            deleteFileFromDB(File(faAssignment!!.signature2 ?: ""))
            faAssignment!!.signature1 = ""
            faAssignment!!.signature2 = ""
            faAssignment!!.isSigned = false
            faAssignment!!.createOrUpdate()

            FATodo().queryFirst { equalTo("todoAssignments.id", faAssignment?.id) }?.let {
                it.state = TodoState.EDIT.state
                it.editAt = Date()
                it.createOrUpdate()
            }

            // Refreshes the marks so that the sign step no longer shows as done.
            reConfigureView()
        }
    }

    /**
     * Reloads on every return to this screen, since other screens change the assignment in Realm.
     */
    override fun onResume() {
        super.onResume()
        reConfigureView()
    }

    /**
     * Shared by the sync button (isFinish false) and by sending a signed type 1 assignment
     * (isFinish true). The required-items check runs with isReQuestion false, and missing items
     * only show their text. Otherwise the same two-phase pattern as sending follows: post the
     * check-in JSON while isDataUploaded is false, else drain the image queue.
     */
    private fun onButtonCheckInClick(isFinish: Boolean) {
        faAssignment?.let { assignment ->

            finalizeChecklist(assignment.id, false, isFinish) { text, isHasQuestion ->
                if (isHasQuestion) {
                    AlertDialogUtility(this).showMessage(R.string.noticeLabel, messageText = text)
                } else{
                    showLoadingScreen(string(R.string.login_label_loading), "Upload Data", "", configurationModules.colors.c2)

                    val authToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken,"") as String
                    if (identifier.isEmpty()) identifier = createIdentifier()

                    if (assignment.isDataUploaded.not()) {
                        val assignmentJson = AssignmentHelper.checkInAssignment(assignment)
                        if (assignmentJson != null){
                            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                            val connection = sharedPref.getString(string(R.string.connection), "")!!
                            // The check-in JSON goes to checkInAssignment/{id};
                            // CheckInChecklistCallback gets the token and isFinish to carry the
                            // flow on.
                            val url = "$connection/web/v2/appconnect/checkInAssignment/${assignment.id}"

                            WebService.sendChecklist(this, url, assignmentJson, assignment.id, authToken, CheckInChecklistCallback(assignment,this,authToken, isFinish))
                        }

                    } else {
                        val imagesToUpload = arrayListOf<ImageInformation>()
                        imageUploadedCount = 0
                        imageUploadedSuccess = 0
                        imageUploadedFailed = 0
                        assignment.faChecklist?.faQuestions?.let { questions ->
                            for (question in questions) {
                                question.faAnswers.getOrNull(0)?.let { answer ->
                                    answer.faImage?.forEachIndexed { idx, image ->
                                        if (!image.isUploaded) {
                                            // Same naming rule as in onButtonSendClick, so names
                                            // from both paths share the identifier prefix.
                                            val fileName = "${identifier}_e${assignment.checkListId}_q${question.sortNumber}_i$idx"
                                            imagesToUpload.add(ImageInformation(image, fileName, question.questionID))
                                        }
                                    }
                                }
                            }
                        }
                        imageUploadedCount = imagesToUpload.size
                        isUploadImageCompleted(assignment, imagesToUpload, authToken,isFinish)
                    }
                }
            }
        }
    }

    /**
     * Needs a stored FAUser, the first one found, and a connection. Without a user nothing
     * happens; without a connection a notice is shown and the attempt is logged to debugFile.
     */
    private fun onButtonCheckOutClick() {
        faAssignment?.let { assignment ->
            FAUser().queryFirst { }?.let { user ->
                if(isConnected()) {
                    showLoadingScreen(
                        string(R.string.login_label_loading),
                        string(R.string.downloadDateMessage),
                        "",
                        configurationModules.colors.c2
                    )

                    val authToken =
                        sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                    val connection = sharedPref.getString(resources.getString(R.string.connection), "")!!
                    val url = "$connection/web/v2/appconnect/checkOutAssignmentFor/${assignment.id}"
                    debugFile.appendText("******************* CheckOut *******************\n")
                    // CheckOutCallback receives the assignment, the user and this activity to
                    // continue the check-out.
                    WebService.fetchCollaborative(this, url, authToken, CheckOutCallback(assignment, user, this))
                }
                else{
                    debugFile.appendText("isConnected: false\n")
                    AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.collaborative_alertBody_no_internet)
                }
            }
        }
    }

    /**
     * Stores the assignment's signatures as files first, then converts each non-empty global
     * signature from base64 into a PNG file and replaces the field with that file's path. It then
     * collects the images of each question's first answer: a valid URL is queued, an invalid one
     * is logged and skipped, and a null URL is skipped without a log. Finally it starts the
     * sequential download with the total count.
     */
    fun downloadAllImageFor(assignment: FAAssignment) {
        saveSignature(assignment)
        val imagesToDownload = arrayListOf<FAImage>()
        assignment.faChecklist?.faQuestions?.let { questions ->
            for (question in questions) {
                if (question.globalSignature != "") {

                    val globalSignatureBitmap = ImageHelper.base64ToBitmap(question.globalSignature)
                    val signatureFile = saveSignature(assignment.id, "globalSignature.png", globalSignatureBitmap, isGlobal = true)
                    question.globalSignature = signatureFile.absolutePath
                    question.save()
                }
                question.faAnswers.firstOrNull()?.let { answer ->
                    answer.faImage?.forEach { image ->
                        image.imageUrl?.let { url ->
                            if (url.isUrlValid()) imagesToDownload.add(image)
                            else Log.d("Collaborative", "download image error url: $url")
                        }
                    }
                }
            }
        }
        loadingScreenChangInfo(statusMessage = "download images", progressText = "0%")
        downloadImage(assignment,imagesToDownload,imagesToDownload.size)
    }

    /**
     * Downloads the queued images one at a time. The progress shown is the number already taken
     * off the queue measured against imageCount; for example, 4 images with 3 left pass 1 to
     * getPercentage. An empty queue shows 100% and ends the check-out with checkOutCompleted.
     */
    fun downloadImage(
        assignment: FAAssignment,
        imagesToDownloadArray: ArrayList<FAImage>,
        imageCount : Int) {
        val authToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
        if (imagesToDownloadArray.size > 0){
            loadingScreenChangProgress((imageCount - imagesToDownloadArray.size).getPercentage(imageCount))
            // ImageDownloadCallback receives the shrinking queue and the original count, which it
            // needs to continue the loop with correct progress.
            imagesToDownloadArray.removeFirstOrNull()?.let { image ->
                image.imageUrl?.let { imageUrl ->
                    AttachmentDownloaderWebService.collaborativeDownloadImage(imageUrl,
                            authToken, ImageDownloadCallback(imageUrl,assignment,image,this,imagesToDownloadArray, imageCount))
                }
            }
        }
        else{
            loadingScreenChangProgress("100%")
            checkOutCompleted(assignment)
        }
    }

    /**
     * Each non-empty base64 signature is written to a PNG file and its field is replaced by the
     * file path. The assignment is saved once at the end, after both fields and any slug name have
     * changed.
     */
    private fun saveSignature(assignment: FAAssignment) {
        if (assignment.signature1 != "") {
            val userBitmap = ImageHelper.base64ToBitmap(assignment.signature1!!)
            val signatureFile = saveSignature(assignment.id, "userSignature.png", userBitmap)
            assignment.signature1 = signatureFile.absolutePath
        }
        if (assignment.signature2 != "") {
            // Before the contact signature is stored, the first slug whose slug matches
            // contact_header, ignoring case, takes contact_name as its name; contact_name is
            // asserted non-null once the header is set.
            if(!assignment.contact_header.isNullOrEmpty() && assignment.contact_name!!.isNotEmpty()){
                for (slug in assignment.faSlugs) {
                    if (slug.slug.equals(assignment.contact_header, ignoreCase = true)) {
                        slug.name = assignment.contact_name!!
                        break
                    }
                }
            }

            val contactBitmap = ImageHelper.base64ToBitmap(assignment.signature2!!)
            val signatureFile = saveSignature(assignment.id, "contactSignature.png", contactBitmap)
            assignment.signature2 = signatureFile.absolutePath
        }

        assignment.save()
    }

    /**
     * Final step of the check-out: tells the server that the check-out is complete, and
     * CheckOutCompletedCallback receives the assignment and activity.
     */
    private fun checkOutCompleted(assignment: FAAssignment) {
        loadingScreenChangStatus("complete CheckOut")
        val authToken =
            sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
        val url =
            "${App.prefsDefault?.getString(
                string(R.string.connection),
                ""
            )!!}/web/v2/appconnect/checkOutCompleted/" + assignment.id
        WebService.fetchCollaborative(
            this,
            url,
            authToken,
            CheckOutCompletedCallback(assignment, this)
        )
    }

    /**
     * Adapts EditChecklistHelper's three-list callback to two arguments through
     * FinalizeChecklistLambda: the numbered text of the missing items and whether any is missing.
     */
    private fun finalizeChecklist(assignmentId: String, isReQuestion: Boolean, isFinish : Boolean, changeQuestionComponents: (text: String, isHasQuestion: Boolean) -> Unit){
        // isReQuestion is true when called from the finalize button and false when called from
        // check-in; isFinish is passed through unchanged.
        EditChecklistHelper.checkRequiredComponent(assignmentId,
                isReQuestion,
                isFinish = isFinish, required = FinalizeChecklistLambda(changeQuestionComponents))
    }

    /**
     * Integer percentage of the batch size, rounded down; for example, amount 2 with a count of 3
     * gives 200 / 3 = 66, so "66%". A count of 0 returns an empty string and avoids dividing by
     * zero.
     */
    fun getPercentageImageCount(amount: Int): String {
        return if(imageUploadedCount != 0){
            "${amount * 100 / imageUploadedCount}%"
        }
        else ""
    }
}
