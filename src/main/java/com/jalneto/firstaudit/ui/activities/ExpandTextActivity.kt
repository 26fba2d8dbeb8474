/*
 * Opens a full-screen editor for the answer text or the commentary of one question, chosen by the
 * ExpandText extra. onCreate loads the question by id, fills the field from its first answer or
 * its commentary, and only then attaches a watcher that saves every change. Answer edits go
 * through saveText, or through a confirm dialog when the question's stored signature image differs
 * from the global one kept in shared preferences. Back, from the button or the system, returns the
 * question id plus the answer or commentary id, with RESULT_OK only if the stored value differs
 * from the opening value.
 */
package com.jalneto.firstaudit.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.sharedPrefs
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import java.io.File

class ExpandTextActivity : AppCompatActivity() {

    /**
     * Decoded from the path saved under keyGlobalSignature, only when the globalSignatures module
     * is enabled and that file exists; otherwise it stays null, and saveText then clears the
     * question's signature path.
     */
    var globalSignatureBitmap: Bitmap? = null
    /**
     * The answer or commentary as the screen opened; onBackClicked compares the stored value
     * against it to pick the result code.
     */
    private var oldValue = ""
    private var alertDialog: AlertDialogUtility? = null
    /**
     * Read from the intent in onCreate; while it is null the back button does nothing.
     */
    private var expandText: ExpandText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_text_expanded)
        alertDialog = AlertDialogUtility(this)
        findViewById<ConstraintLayout>(R.id.expandQuestionDescriptionLayout).setBackgroundColor(configurationModules.colors.c7)
        findViewById<AppCompatImageView>(R.id.backButton).setColorFilter(configurationModules.colors.c2)
        findViewById<TextView>(R.id.expandQuestionDescription).setTextColor(configurationModules.colors.c8)

        if(configurationModules.enabledModules.globalSignatures){
            val globalSignature = sharedPrefs.getValue(sharedPrefs.keyGlobalSignature,"") as String
            if(globalSignature.isNotEmpty()){
                val file = File(globalSignature)
                if(file.exists()){
                    globalSignatureBitmap = BitmapFactory.decodeFile(file.absolutePath)
                }
            }
        }

        if(intent.hasExtra("expandText")){
            expandText = intent.getParcelableExtra("expandText")
            // If the question has no answer the screen finishes at once; if no question matches
            // the id, the field stays empty and no watcher is attached.
            expandText?.let{expandText ->
                FAQuestion().queryFirst { equalTo("questionID", expandText.questionId) }?.let{question->
                    (question.faAnswers.firstOrNull() )?.let{answer ->
                        findViewById<TextView>(R.id.expandQuestionDescription).text = answer.name
                        val editTextExpandEditText by lazy { findViewById<EditText>(R.id.editTextExpandEditText) }
                        editTextExpandEditText.requestFocus()
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(editTextExpandEditText, InputMethodManager.SHOW_FORCED)
                        // Only numeric questions in answer mode get a signed decimal keyboard, and
                        // the stored answer is shown with commas as dots, so "3,5" appears as
                        // "3.5".
                        if(question.type == "number" && expandText.type == ExpandType.TEXT_QUESTION){
                            editTextExpandEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                            editTextExpandEditText.setText(answer.answer.replace(",", "."))
                        }else{
                            editTextExpandEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        }

                        when(expandText.type){
                            ExpandType.TEXT_QUESTION ->{
                                oldValue = answer.answer
                                editTextExpandEditText.hint = string(R.string.hintAntwort)
                            }
                            ExpandType.COMMENTARY -> {
                                oldValue = question.commentary
                                editTextExpandEditText.hint = string(R.string.hintCommentary)
                            }
                            else -> {
                            }
                        }
                        // This sets the field before the watcher is attached, so this initial text
                        // triggers no save. A number answer keeps the text set above, with the
                        // decimal comma turned into a dot.
                        if (editTextExpandEditText.text.isEmpty()) editTextExpandEditText.setText(oldValue)
                        // Puts the cursor at the end; oldValue's length matches the shown text
                        // because swapping a comma for a dot keeps the length unchanged.
                        editTextExpandEditText.setSelection(oldValue.length)


                        editTextExpandEditText.addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(newText: Editable) {
                                if(expandText.type == ExpandType.TEXT_QUESTION){
                                    // Each keystroke that leaves the text different from the
                                    // stored answer writes to the database; since saveText updates
                                    // answer.answer, the next comparison is against the text just
                                    // saved.
                                    if(newText.toString() != (answer.answer)){
                                        // Saves directly when the question has no signature path
                                        // or no answer yet; otherwise the image at that path is
                                        // compared with the global one, saving when they match or
                                        // the file is gone, and asking first when they differ.
                                        if(question.globalSignature.isEmpty() || answer.answer.isEmpty()){
                                            saveText(question, answer, expandText.assignmentId, newText.toString())
                                        }else if(question.globalSignature.isNotEmpty()){
                                            val file = File(question.globalSignature)
                                            if(file.exists()) {
                                                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                                                // sameAs compares size, config and pixels, and
                                                // returns false against a null
                                                // globalSignatureBitmap, so with no global signature
                                                // loaded this leads to the dialog.
                                                if(bitmap.sameAs(globalSignatureBitmap)) {
                                                    saveText(question, answer, expandText.assignmentId, newText.toString())
                                                }else{
                                                    alertChangeGlobalSignature(question, answer, expandText.assignmentId, newText.toString())
                                                }
                                            }else {
                                                saveText(question, answer, expandText.assignmentId, newText.toString())
                                            }
                                        }else {
                                            alertChangeGlobalSignature(question, answer, expandText.assignmentId, newText.toString())
                                        }
                                    }
                                }else if (expandText.type == ExpandType.COMMENTARY) {
                                    // Commentary edits skip the signature check and are written on
                                    // every keystroke that changes them.
                                    if (question.commentary != newText.toString()) {
                                        question.commentary = newText.toString()
                                        question.createOrUpdate()
                                    }
                                }
                            }

                            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

                            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}


                        })
                    } ?: finish()
                }
            }
        }

        findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            onBackClicked()
        }
    }

    /**
     * Stamps the current global signature onto the question: with a loaded bitmap, saveSignature
     * writes it for this assignment and question and that path is stored, otherwise the path
     * becomes empty; the new text then goes on the answer and the question is written back.
     */
    fun saveText(question: FAQuestion, faAnswers: FAAnswer, assignmentID: String, newText: String){
        val url = if(globalSignatureBitmap != null){
            saveSignature(assignmentID, question.questionID, globalSignatureBitmap!!, isGlobal = true).absolutePath
        }else{
            ""
        }
        question.globalSignature = url ?: ""
        faAnswers.answer = newText
        question.createOrUpdate()
    }

    /**
     * Dismisses a dialog that is already showing before asking again. Returns null only when
     * alertDialog is unset, and onCreate sets it before any watcher exists.
     */
    fun alertChangeGlobalSignature(question: FAQuestion, faAnswers: FAAnswer, assignmentID: String, newText: String): Unit? =
        alertDialog?.let {
            if (it.dialog?.isShowing == true) {
                it.dialog?.dismiss()
            }
            it.alertConfirmMessage(
                R.string.Dashboard_alertTitle_notice,
                R.string.checklist_alertBody_clear, null, null, null,
                object : AlertDialogUtility.AlertCallBack {
                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                        if (confirm) {
                            saveText(question, faAnswers, assignmentID, newText)
                        } else {
                            // Declining puts the stored answer back; that fires the watcher again,
                            // but the text now equals answer.answer, so nothing is saved and no
                            // new dialog opens.
                            findViewById<EditText>(R.id.editTextExpandEditText).let {
                                it.setText(faAnswers.answer)
                                it.setSelection(faAnswers.answer.length)
                            }
                        }
                    }
                }
            )
        }

    /**
     * onBackClicked runs first so setResult is in place before super finishes the activity.
     */
    override fun onBackPressed() {
        onBackClicked()
        super.onBackPressed()
    }

    /**
     * Re-reads the question from the database and reports the value now stored, not the field's
     * text; with no matching question or answer, no result is set and nothing is finished here.
     */
    private fun onBackClicked(){
        expandText?.let{expandText ->
            FAQuestion().queryFirst { equalTo("questionID", expandText.questionId) }?.let{question->
                (question.faAnswers.firstOrNull())?.let{answer ->
                    val intent = Intent()
                    intent.putExtra("questionId", question.questionID)
                    val extra = when(expandText.type){
                        ExpandType.TEXT_QUESTION ->{
                            intent.putExtra("answerId", answer.answerId)
                            answer.answer
                        }
                        ExpandType.COMMENTARY -> {
                            // commentaryId is forwarded unchanged from the extra and may be null.
                            intent.putExtra("commentaryId", expandText.commentaryId)
                            question.commentary
                        }
                        else -> ""
                    }
                    // Opened with "abc" and edited to "abcd" gives RESULT_OK; typing "d" then
                    // deleting it gives RESULT_CANCELED, even though both edits were saved.
                    setResult(if (extra != oldValue) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
                    finish()
                }
            }
        }
    }
}
