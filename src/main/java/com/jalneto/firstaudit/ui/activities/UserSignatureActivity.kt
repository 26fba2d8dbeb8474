/*
 * Lets the user who holds an assignment sign it by hand, then either moves on to
 * ContactSignatureActivity or marks the assignment signed, depending on the "responsible"
 * preference. onCreate styles the screen, loads the assignment and its user from the intent's
 * AssignmentID, and wires the signature pad and three buttons. The pad listener and initialize set
 * the flags that decide whether Next/Finish may proceed and whether the pad bitmap may be written.
 * The bitmap is stored as a PNG whose path goes into signature1; it is written on Back, on
 * Next/Finish and in onPause. Clearing asks for confirmation, and the answer arrives in
 * confirmOnClick.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.deleteFileFromDB
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.getAgeInSeconds
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import java.io.File
import java.util.Date
import kotlinx.android.synthetic.main.activity_user_signature.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

/**
 * Implements DelegateAlertDialog so the confirm dialog opened by the clear button can report the
 * user's answer through confirmOnClick.
 */
class UserSignatureActivity : AppCompatActivity(), DelegateAlertDialog {

    private var alertDialogHelper: AlertDialogHelper? = null
    private var faAssignment: FAAssignment? = null
    private var faUser: FAUser? = null
    /**
     * Set only by nameNextActivity, which runs from initialize during onCreate; onNextButtonClick
     * unwraps it with !!, so that call must come first.
     */
    private var responsibleSignature: Boolean? = null
    private var nextActivityName: String = ""
    /**
     * These two flags stop Finish/Back and Clear from running at the same time, because each click
     * handler checks the other's flag. confirmOnClick resets the clear flag, and onResume resets
     * both.
     */
    private var onFinishButtonClick: Boolean = false
    private var buttonClearUserSignatureOnClick: Boolean = false
    /**
     * enableSignatureNext lets Next/Finish proceed. enableSignatureSave lets the pad bitmap be
     * written to disk, and only drawing on the pad sets it.
     */
    private var enableSignatureNext: Boolean = false
    private var enableSignatureSave: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_signature)

        alertDialogHelper = AlertDialogHelper(this)

        configureView()
        initialize()

        signaturePadUser.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {}
            override fun onSigned() {
                // A fresh drawing allows Next/Finish and saving, and enables the Next/Finish
                // button.
                enableDisableButtons(true, true, true)
            }

            override fun onClear() {
                // An empty pad blocks Next/Finish and saving, and disables the Next/Finish button.
                enableDisableButtons(false, false, false)
            }
        })


        buttonSaveUserSignature.setOnClickListener {
            if (!buttonClearUserSignatureOnClick) {
                onFinishButtonClick = true
                onNextButtonClick()
            }
        }

        buttonClearSignatureUser.setOnClickListener {
            if (!onFinishButtonClick) {
                buttonClearUserSignatureOnClick = true
                onDeleteSignatureClick()
            }
        }

        buttonBackUserSignature.setOnClickListener {
            if (!buttonClearUserSignatureOnClick) {
                onFinishButtonClick = true

                // Back writes any new drawing before closing this screen.
                onSaveSignatureClick()
                finish()
            }
        }
    }

    private fun configureView() {

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        changStatusBarColor(configurationModules.colors.c1)

        userSignatureLayout.setBackgroundColor(configurationModules.colors.c1)
        buttonBackUserSignature.setBackgroundColor(configurationModules.colors.c2)
        signaturePadUserLayout.backgroundColor = configurationModules.colors.c2
        signaturePadUser.setBackgroundColor(Color.WHITE)
        editTxtSignUser.textColor = configurationModules.colors.c4

        buttonSaveUserSignature.setBackgroundColor(configurationModules.colors.c2)
        buttonClearSignatureUser.setBackgroundColor(configurationModules.colors.c2)

        val border = GradientDrawable()
        // Draws a 4-pixel outline in the c2 colour around the name field.
        border.setStroke(4, configurationModules.colors.c2)
        editTxtSignUser.background = border
    }

    private fun initialize() {
        // Requires an AssignmentID extra that matches a stored assignment, and a user whose
        // username equals that assignment's holdByUser; otherwise the !! unwraps throw.
        faAssignment = FAAssignment().queryFirst { equalTo("id", intent.getStringExtra("AssignmentID")) }
        faUser = FAUser().queryFirst { equalTo("username", faAssignment!!.holdByUser) }

        editTxtSignUser.text = "${faUser!!.firstname} ${faUser!!.lastname}"
        val signaturePathString: String = faAssignment!!.signature1 ?: ""
        val file = File(signaturePathString)
        // When a stored signature file exists, its image replaces the pad. Saving stays off so the
        // hidden, empty pad can never overwrite the file, but Next/Finish is still allowed.
        if (file.exists()) {
            signaturePadUser.visibility = View.GONE
            imageViewSignaturePadUser.visibility = View.VISIBLE
            val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
            imageViewSignaturePadUser.setImageBitmap(myBitmap)
            enableDisableButtons(true, false, true)
        } else {
            signaturePadUser.visibility = View.VISIBLE
            imageViewSignaturePadUser.visibility = View.GONE
            enableDisableButtons(false, false, false)
        }
        buttonSaveUserSignature.text = nameNextActivity()
    }


    private fun nameNextActivity(): String {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The preference defaults to true when it was never set, so the button reads "next" and
        // the flow leads to the contact signature screen.
        responsibleSignature = defaultSharedPreferences.getBoolean("responsible", true)
        nextActivityName = ""
        if (responsibleSignature!!) {
            nextActivityName = this.resources.getString(R.string.iMySelfSignature_button_next)
        } else {
            nextActivityName = this.resources.getString(R.string.iMySelfSignature_button_finish)
        }
        return nextActivityName
    }

    private fun onSaveSignatureClick() {
        if (enableSignatureSave) {
            val signatureBitmap = signaturePadUser.signatureBitmap
            // The file is named userSignature.png and is keyed by the assignment id. Its absolute
            // path is persisted so initialize can reload it later.
            val signatureFile = saveSignature(faAssignment!!.id, "userSignature.png", signatureBitmap)
            faAssignment?.signature1 = signatureFile.absolutePath
            faAssignment!!.createOrUpdate()
        }
    }

    private fun onDeleteSignatureClick() {
        // Passes the clear button's id as a tag; confirmOnClick compares against it to know which
        // confirmation is being answered.
        alertDialogHelper!!.alertMessageConfirm(
            this,
            getString(R.string.confirmIMySelfSignatureDelete),
            getString(R.string.iMySelfSignature_alertTitle_notice),
            buttonClearSignatureUser.id
        )
    }

    /**
     * The third flag sets the enabled state of buttonSaveUserSignature, the Next/Finish button.
     */
    private fun enableDisableButtons(enableSignatureNext: Boolean, enableSignatureSave: Boolean, enableDeleteButton: Boolean) {
        buttonSaveUserSignature.isEnabled = enableDeleteButton
        this.enableSignatureSave = enableSignatureSave
        this.enableSignatureNext = enableSignatureNext
    }

    private fun onNextButtonClick() {
        if (enableSignatureNext) {
            // In the responsible case, the assignment is saved without being marked signed, and
            // the next screen takes over.
            if (responsibleSignature!!) {
                onSaveSignatureClick()
                val nextIntentActivity = Intent(this@UserSignatureActivity, ContactSignatureActivity::class.java)
                nextIntentActivity.putExtra("AssignmentID", faAssignment!!.id)
                startActivity(nextIntentActivity)
            } else {
                onSaveSignatureClick()

                // Update Assignment
                faAssignment!!.isSigned = true

                // The stored start timestamp's age in seconds is added to duration. For example, a
                // duration of 120 with an age of 30 becomes 150. timeStamp is then reset to 0 so
                // that time is not counted twice.
                val nowInSeconds = faAssignment!!.timeStamp.getAgeInSeconds()
                faAssignment!!.duration = faAssignment!!.duration + nowInSeconds
                faAssignment!!.timeStamp = 0L
                faAssignment!!.createOrUpdate()

                val faTodo = FATodo().queryFirst { equalTo("todoAssignments.id", faAssignment?.id) }
                if (faTodo != null) {
                    faTodo.state = TodoState.SIGNED.state
                    faTodo.editAt = Date()
                    faTodo.createOrUpdate()
                }

                val nextIntentActivity = Intent(applicationContext, AssignmentDetailViewActivity::class.java)
                nextIntentActivity.putExtra("AssignmentID", faAssignment!!.id)
                // If AssignmentDetailViewActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP
                // finishes the activities above it, including this one.
                nextIntentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(nextIntentActivity)
            }
        } else {
            // Reached when nothing is drawn and no stored signature exists.
            alertDialogHelper!!.alertMessage(this, getString(R.string.alertIMySelfSignatureSignFirst), getString(R.string.iMySelfSignature_alertTitle_notice))
        }
    }

    /**
     * editText is ignored, and answers tagged with any id other than the clear button's have no
     * effect.
     */
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        if (onClickButton == buttonClearSignatureUser.id && confirm) {
            signaturePadUser.visibility = View.VISIBLE
            imageViewSignaturePadUser.visibility = View.GONE
            val signaturePathString: String = faAssignment!!.signature1 ?: ""
            // Deletes the stored PNG, then blanks signature1 and isSigned so a later initialize
            // shows the empty pad.
            deleteFileFromDB(File(signaturePathString))

            // Update Assignment
            faAssignment!!.signature1 = ""
            faAssignment!!.isSigned = false
            faAssignment!!.createOrUpdate()

            val faTodo = FATodo().queryFirst { equalTo("todoAssignments.id", faAssignment?.id) }
            if (faTodo != null) {
                faTodo.state = TodoState.EDIT.state
                faTodo.editAt = Date()
                faTodo.createOrUpdate()
            }

            signaturePadUser.clear()
            buttonClearUserSignatureOnClick = false
        } else if (onClickButton == buttonClearSignatureUser.id && !confirm) {
            // On cancel, only the guard is reset, so Finish and Back work again.
            buttonClearUserSignatureOnClick = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from ContactSignatureActivity resumes this screen, so both guards are reset
        // here to re-enable the buttons.
        onFinishButtonClick = false
        buttonClearUserSignatureOnClick = false
    }

    override fun onPause() {
        super.onPause()
        // Writes any drawing whenever the screen leaves the foreground. After Next starts another
        // activity, this runs again once onNextButtonClick has already saved.
        onSaveSignatureClick()
    }
}
