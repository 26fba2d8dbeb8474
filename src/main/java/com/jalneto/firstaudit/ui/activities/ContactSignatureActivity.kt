package com.jalneto.firstaudit.ui.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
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

/**
 * Acts as the DelegateAlertDialog for its own AlertDialogHelper, so dialog answers arrive in
 * confirmOnClick.
 */
class ContactSignatureActivity: AppCompatActivity(), DelegateAlertDialog {

    private var faAssignment: FAAssignment? = null
    private var alertDialogHelper: AlertDialogHelper? = null
    
    // Switch - AlertDialogBox
    private var onFinishButtonClick:Boolean = false
    /**
     * True while a clear confirmation is open; the save and back buttons do nothing until the
     * dialog answers or onResume resets it.
     */
    private var buttonClearResponsibleOnClick:Boolean = false
    /**
     * Checked by onFinishButtonClick; true after a new stroke or when a saved signature file was
     * found.
     */
    private var enableSignatureNext: Boolean = false
    /**
     * Only a fresh stroke (onSigned) sets this, so a restored image alone is never rewritten by
     * onSaveSignatureClick.
     */
    private var enableSignatureSave: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_signature)

        alertDialogHelper = AlertDialogHelper(this)

        configureView()
        initialize()

        // Drawing turns on next, save and the save button; a pad clear turns all three off.
        this.findViewById<SignaturePad>(R.id.signaturePadContact).setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
            }

            override fun onSigned() {
                enableDisableButtons(true, true, true)
            }
            override fun onClear() {
                enableDisableButtons(false, false, false)
            }
        })
        this.findViewById<Button>(R.id.buttonSaveContactSignature).setOnClickListener {
            // Setting onFinishButtonClick before finishing blocks the clear button until onResume
            // resets it.
            if (!this.buttonClearResponsibleOnClick){
                this.onFinishButtonClick = true
                onFinishButtonClick()
            }
        }
        this.findViewById<Button>(R.id.buttonClearResponsibleSignature).setOnClickListener{
            if (!this.onFinishButtonClick){
                this.buttonClearResponsibleOnClick = true
                onDeleteSignatureClick()
            } else {
                this.buttonClearResponsibleOnClick = false
            }
        }
        // Back saves a newly drawn signature if there is one and closes without marking the
        // assignment signed.
        this.findViewById<ImageView>(R.id.buttonBackSignContact).setOnClickListener {
            if (!this.buttonClearResponsibleOnClick){
                this.onFinishButtonClick = true
                this.onSaveSignatureClick()
                this.finish()
            }
        }
        this.findViewById<EditText>(R.id.editTxtSignContact).addTextChangedListener(object: TextWatcher{
            // Each edit writes the name to the in-memory assignment; it reaches the database only
            // at the next createOrUpdate.
            override fun afterTextChanged(s: Editable) {
                faAssignment!!.contact_name = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun configureView() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.changStatusBarColor(configurationModules.colors.c1)

        this.findViewById<ConstraintLayout>(R.id.contactSignatureLayout).setBackgroundColor(configurationModules.colors.c1)
        this.findViewById<ImageView>(R.id.buttonBackSignContact).setBackgroundColor(configurationModules.colors.c2)
        this.findViewById<SignaturePad>(R.id.signaturePadContact).setBackgroundColor(Color.WHITE)

        this.findViewById<ConstraintLayout>(R.id.signaturePadContactLayout).setBackgroundColor(configurationModules.colors.c2)
        this.findViewById<Button>(R.id.buttonSaveContactSignature).setBackgroundColor(configurationModules.colors.c2)

        this.findViewById<Button>(R.id.buttonClearResponsibleSignature).setBackgroundColor(configurationModules.colors.c2)

        // White fill with a 4-pixel border in the secondary configured color.
        val gd = GradientDrawable()
        gd.setColor(Color.WHITE)
        gd.setStroke(4, configurationModules.colors.c2)
        this.findViewById<EditText>(R.id.editTxtSignContact).background = gd

    }

    private fun initialize() {
        this.faAssignment = FAAssignment().queryFirst {equalTo("id", intent.getStringExtra("AssignmentID"))}

        // Hint and name start empty and take a slug's name only when contact_header matches a
        // slug, ignoring case; for example header "manager" matches slug "Manager".
        this.findViewById<EditText>(R.id.editTxtSignContact).hint = ""
        this.faAssignment!!.contact_name = ""

        if (!this.faAssignment!!.contact_header.isNullOrEmpty()){
            for (slug in this.faAssignment!!.faSlugs) {
                if (slug.slug.equals(this.faAssignment!!.contact_header, true)){
                    this.findViewById<EditText>(R.id.editTxtSignContact).hint = slug.name
                    this.faAssignment!!.contact_name = slug.name
                    break
                }
            }
        }

        // A null path becomes File(""), which does not exist, so the empty pad is shown.
        val file = File(this.faAssignment!!.signature2 ?: "")
        if (file.exists()){
            this.findViewById<SignaturePad>(R.id.signaturePadContact).visibility = View.GONE
            this.findViewById<ImageView>(R.id.imagViewSignaturePadContact).visibility = View.VISIBLE
            this.findViewById<ImageView>(R.id.imagViewSignaturePadContact).setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
            // A stored signature allows finishing without redrawing, but save stays off until the
            // contact draws again.
            enableDisableButtons(true, false, true)
        }else{
            this.findViewById<SignaturePad>(R.id.signaturePadContact).visibility = View.VISIBLE
            this.findViewById<ImageView>(R.id.imagViewSignaturePadContact).visibility = View.GONE
            enableDisableButtons(false, false, false)
        }
    }

    /**
     * Typed text is copied into the name of the slug matching contact_header; with the field
     * empty, contact_name falls back to the hint, which is that slug's name or an empty string.
     */
    private fun onSaveSignatureClick(){
        if (this.enableSignatureSave){
            if (!this.faAssignment!!.contact_header.isNullOrEmpty()){
                 if (this.findViewById<EditText>(R.id.editTxtSignContact).text.length > 0){
                     for (slug in this.faAssignment!!.faSlugs) {
                         if (slug.slug.equals(this.faAssignment!!.contact_header, true)){
                             slug.name = this.findViewById<EditText>(R.id.editTxtSignContact).text.toString()
                             break
                         }
                     }
                 }
            }
            if (this.findViewById<EditText>(R.id.editTxtSignContact).text.length == 0){
                this.faAssignment!!.contact_name = this.findViewById<EditText>(R.id.editTxtSignContact).hint.toString()
            }
            val signatureBitmap = this.findViewById<SignaturePad>(R.id.signaturePadContact).signatureBitmap
            // The file name is fixed per assignment id, so each save replaces the previous contact
            // signature, and its path is stored in signature2.
            val file = saveSignature(this.faAssignment!!.id, "contactSignature.png", signatureBitmap)

            this.faAssignment?.signature2 = file.absolutePath

            this.faAssignment!!.createOrUpdate()
        }
    }

    private fun onDeleteSignatureClick(){
        // The clear button's id is passed so confirmOnClick can tell this dialog's answer apart.
        alertDialogHelper!!.alertMessageConfirm(this, getString(R.string.confirmIMySelfSignatureDelete), getString(R.string.iMySelfSignature_alertTitle_notice), this.findViewById<Button>(R.id.buttonClearResponsibleSignature).id)
    }

    /**
     * The third argument, not a separate delete state, sets whether the save button is enabled.
     */
    private fun enableDisableButtons(enableSignatureNext: Boolean, enableSignatureSave: Boolean, enableDeleteButton: Boolean){
        this.findViewById<Button>(R.id.buttonSaveContactSignature).isEnabled = enableDeleteButton
        this.enableSignatureSave = enableSignatureSave
        this.enableSignatureNext = enableSignatureNext
    }

    private fun onFinishButtonClick(){
        if (enableSignatureNext){
            this.onSaveSignatureClick()

            this.faAssignment!!.isSigned = true
            // Seconds since timeStamp are added to the stored duration, then timeStamp is zeroed;
            // with duration 120 and an age of 30 seconds the result is 150.
            this.faAssignment!!.duration = this.faAssignment!!.duration + (this.faAssignment!!.timeStamp).getAgeInSeconds()
            this.faAssignment!!.timeStamp = 0
            this.faAssignment!!.createOrUpdate()

            //update the todo item if exist
            val todo = FATodo().queryFirst {equalTo("todoAssignments.id", this@ContactSignatureActivity.faAssignment?.id)}
            todo?.state = TodoState.SIGNED.state
            todo?.editAt = Date()
            todo?.createOrUpdate()
            val intent = Intent(applicationContext, AssignmentDetailViewActivity::class.java)
            intent.putExtra("AssignmentID", faAssignment!!.id)
            // CLEAR_TOP returns to an existing detail screen in the back stack instead of stacking
            // a new one over it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            this.startActivity(intent)
        }else{
            // Shown when nothing is drawn and no saved signature exists.
            alertDialogHelper!!.alertMessage(this, getString(R.string.alertResponsibleSignatureSignFirst), getString(R.string.responsibleSignature_alertTitle_notice))
        }
    }

    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        // Only answers to the clear dialog are handled; other ids are ignored.
        if (onClickButton == this.findViewById<Button>(R.id.buttonClearResponsibleSignature).id){
            if (confirm){
                this.findViewById<SignaturePad>(R.id.signaturePadContact).visibility = View.VISIBLE
                this.findViewById<ImageView>(R.id.imagViewSignaturePadContact).visibility = View.GONE
                deleteFileFromDB(File(this.faAssignment!!.signature2 ?: ""))
                this.faAssignment!!.signature2 = ""
                this.faAssignment!!.isSigned = false
                this.faAssignment!!.createOrUpdate()
                //update the todo item if exist
                val todo = FATodo().queryFirst {equalTo("todoAssignments.id", this@ContactSignatureActivity.faAssignment?.id)}
                todo?.state = TodoState.EDIT.state
                todo?.editAt = Date()
                todo?.createOrUpdate()
                // Clearing the pad fires onClear, which disables the save button and both flags
                // again.
                this.findViewById<SignaturePad>(R.id.signaturePadContact).clear()
                this.buttonClearResponsibleOnClick = false
            }else if(!confirm) {
                this.buttonClearResponsibleOnClick = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Both locks are released so the buttons work again after returning to this screen.
        this.onFinishButtonClick = false
        this.buttonClearResponsibleOnClick = false
    }

    override fun onPause() {
        super.onPause()
        // Runs whenever the activity leaves the foreground, also after finish or back, so a fresh
        // drawing is written even when the user leaves another way.
        this.onSaveSignatureClick()
    }

}
