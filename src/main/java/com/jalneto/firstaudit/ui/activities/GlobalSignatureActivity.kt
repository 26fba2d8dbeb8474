/*
 * Collects one signature on a pad for an assignment, saves it as a PNG when the user moves on,
 * stores the file's path in shared preferences and opens the checklist editor. Pad events set two
 * enable flags that decide whether Next saves and proceeds or only shows a hint. Two guard flags
 * keep Reset apart from Next and Back: tapping one side blocks the other. The Reset block is
 * lifted by the dialog's answer, and onResume lifts both.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistActivity
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog

import kotlinx.android.synthetic.main.activity_global_signature.*

import org.jetbrains.anko.textColor

/**
 * Implements DelegateAlertDialog so the confirm dialog opened by Reset reports its answer back
 * through confirmOnClick.
 */
class GlobalSignatureActivity : AppCompatActivity(), DelegateAlertDialog {
    private var alertDialogHelper: AlertDialogHelper? = null
    private var isRequiredQuestions = false
    /**
     * Set when Next or Back is tapped; while it is true, Reset only clears its own flag instead of
     * asking to delete.
     */
    private var onFinishButtonClick = false
    /**
     * Set while the Reset confirmation is pending; Next and Back do nothing until confirmOnClick
     * or onResume clears it.
     */
    private var buttonClearResponsibleOnClick = false
    /**
     * Both enable flags are set together, true by onSigned and false by onClear, so an empty pad
     * blocks saving and moving on.
     */
    private var enableSignatureNext = false
    private var enableSignatureSave = false
    private var canFinish = false
    /**
     * Default until onCreate reads the AssignmentID extra; it is passed to saveSignature as the
     * path the signature is saved under.
     */
    private var assignmentID = "assignmentID"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_signature)
        alertDialogHelper = AlertDialogHelper(this)

        configureView()

        // Without an AssignmentID extra the method returns here, so no click or pad listeners are
        // attached and the buttons do nothing.
        val assignmentId: String = intent.getStringExtra("AssignmentID") ?: return
        assignmentID = assignmentId
        isRequiredQuestions = intent.getBooleanExtra("isRequiredQuestions", false)
        canFinish = intent.getBooleanExtra("canFinish", false)
        // Clears any stored path first, so the preference holds a path only after this screen
        // saves a new signature.
        sharedPrefs.putValue(sharedPrefs.keyGlobalSignature, "")


        signaturePadGlobal.setOnSignedListener(object : SignaturePad.OnSignedListener {

            override fun onStartSigning() {
            }

            override fun onSigned() {
                //Event triggered when the pad is signed
                enableDisableButtons(true, true)
            }

            override fun onClear() {
                //Event triggered when the pad is cleared
                enableDisableButtons(false, false)
            }
        })

        buttonNextCheckListGlobal.setOnClickListener {
            if (!this.buttonClearResponsibleOnClick) {
                onFinishButtonClick = true
                onFinishButtonClick()
            }
        }

        // Reset is ignored once Next or Back has been tapped, until the unsigned hint or onResume
        // lifts the block.
        buttonResetSignatureGlobal.setOnClickListener {
            if (!this.onFinishButtonClick) {
                buttonClearResponsibleOnClick = true
                onDeleteSignatureClick()
            } else {
                buttonClearResponsibleOnClick = false
            }
        }

        buttonBackGlobalSign.setOnClickListener {
            if (!this.buttonClearResponsibleOnClick) {
                onFinishButtonClick = true
                finish()
            }
        }

        signaturePadGlobal.setOnSignedListener(object : SignaturePad.OnSignedListener {

            override fun onStartSigning() {
            }

            override fun onSigned() {
                //Event triggered when the pad is signed
                enableDisableButtons(true, true)
            }

            override fun onClear() {
                //Event triggered when the pad is cleared
                enableDisableButtons(false, false)
            }
        })
    }

    private fun configureView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        globalSignatureLayout.setBackgroundColor(configurationModules.colors.c1)
        buttonBackGlobalSign.setBackgroundColor(configurationModules.colors.c2)
        signaturePadGlobal.setBackgroundColor(configurationModules.colors.c4)
        buttonNextCheckListGlobal.setBackgroundColor(configurationModules.colors.c2)
        textView2.textColor = configurationModules.colors.c4
        buttonResetSignatureGlobal.setBackgroundColor(configurationModules.colors.c2)
    }

    private fun onSaveSignatureClick() {
        if (this.enableSignatureSave) {
            val signature: Bitmap = signaturePadGlobal!!.signatureBitmap

            val toPath = this.assignmentID
            val file = saveSignature(toPath, "globalSignature.png", signature, isGlobal = true)

            sharedPrefs.putValue(sharedPrefs.keyGlobalSignature, file.absoluteFile.toString())
        }
    }

    private fun onDeleteSignatureClick() {
        val message = getString(R.string.confirmGlobalSignatureDelete)
        val title = getString(R.string.globalSignature_alertTitle_notice)
        // The reset button's id is passed so confirmOnClick can tell this dialog's answer apart.
        alertDialogHelper!!.alertMessageConfirm(this, message, title, buttonResetSignatureGlobal.id)
    }

    private fun enableDisableButtons(enableSignatureNext: Boolean, enableSignatureSave: Boolean) {
        this.enableSignatureSave = enableSignatureSave
        this.enableSignatureNext = enableSignatureNext
    }

    /**
     * Without a signature, a hint dialog is shown instead and the screen stays open, so Reset is
     * unblocked again.
     */
    private fun onFinishButtonClick() {
        // Example: sign, then tap Next: onSigned made this true, so the bitmap is saved, the
        // checklist editor opens and this screen closes. After a confirmed Reset, onClear makes it
        // false, and Next shows the hint instead.
        if (this.enableSignatureNext) {
            // Saving comes before the launch so the preference already holds the file path when
            // the checklist editor starts.
            onSaveSignatureClick()
            EditChecklistActivity.launch(this, this.assignmentID, this.isRequiredQuestions, this.canFinish)
            finish()
        } else {
            this.onFinishButtonClick = false
            val message = getString(R.string.globalSignatures_label_hint)
            val title = getString(R.string.responsibleSignature_alertTitle_notice)
            alertDialogHelper!!.alertMessage(this, message, title)
        }
    }

    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        if (onClickButton == buttonResetSignatureGlobal.id && confirm) {
            // Clearing the pad triggers onClear, which turns off both enable flags, so Next shows
            // the hint until the user signs again.
            signaturePadGlobal!!.clear()
            this.buttonClearResponsibleOnClick = false
        } else if (onClickButton == buttonResetSignatureGlobal.id && !confirm) {
            // Either answer releases the Reset block so Next and Back work again.
            this.buttonClearResponsibleOnClick = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning to this screen lifts both guards, so a block left by a dialog or a finish tap
        // cannot persist.
        this.onFinishButtonClick = false
        this.buttonClearResponsibleOnClick = false
    }
}
