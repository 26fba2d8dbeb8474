/*
 * Runs the step that finishes an audit assignment. It loads an FAAssignment by the "AssignmentID"
 * intent extra, lets the user pick the day of service and toggle whether defects exist, then
 * either opens a signature screen or marks the assignment signed and closes. onCreate calls
 * configureView before initialize, so the "no defects" styling is painted first and initialize
 * switches it only when mangel is true. initialize (through nameNextActivity) fills the signature
 * flags that the next-button handler unwraps, so it must run before any click. Edits are saved
 * with createOrUpdate on pause, back and next, and onResume reloads the record.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.utility.getAgeInSeconds
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

import java.util.Calendar
import java.util.Date

class FinishChecklistViewActivity : AppCompatActivity() {
    /**
     * Null until initialize queries it; every handler unwraps it with !!, so a missing record
     * throws on first use.
     */
    var faAssignment: FAAssignment? = null
    /**
     * Filled from preferences by nameNextActivity (default true); null before that.
     */
    private var responsibleSignature: Boolean? = null
    private var iMySelfSignature: Boolean? = null
    private var nextActivityName: String = ""
    private var dateTimePicker: SingleDateAndTimePicker? = null
    private var leftSelected: GradientDrawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_checklist_view)

        configureView()
        initialize()

        leftSelected = GradientDrawable()
        leftSelected!!.setColor(configurationModules.colors.c2)
        leftSelected!!.cornerRadii = arrayOf(50.0f, 0.0f, 10.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f).toFloatArray()

        // Only changes the in-memory assignment; the date is stored on the next createOrUpdate
        // (pause, back or next).
        dateTimePicker!!.addOnDateChangedListener { _, date -> faAssignment!!.dayOfService = date }

        findViewById<TextView>(R.id.textViewKeineMangel).setOnClickListener {
            faAssignment!!.mangel = false
            setKeineMangelView()
        }
        findViewById<TextView>(R.id.textViewMangelVorhanden).setOnClickListener {
            faAssignment!!.mangel = true
            setMangelVorhandView()
        }

        findViewById<Button>(R.id.buttonNextSignature).setOnClickListener {
            // Order decides the route: own signature first, then responsible person, otherwise
            // finish here. For example, iMySelf false and responsible true opens
            // ContactSignatureActivity.
            if (iMySelfSignature!!) {
                // Saved before starting, since the next screen receives only the id.
                faAssignment!!.createOrUpdate()
                startActivity<UserSignatureActivity>("AssignmentID" to faAssignment!!.id)
            } else if(responsibleSignature!!) {
                faAssignment!!.createOrUpdate()
                startActivity<ContactSignatureActivity>("AssignmentID" to faAssignment!!.id)
            }else {
                faAssignment!!.isSigned = true
                // Adds the seconds reported for timeStamp to duration and then zeroes timeStamp.
                // For example, duration 600 plus an age of 120 gives 720.
                faAssignment!!.duration = faAssignment!!.duration + faAssignment!!.timeStamp.getAgeInSeconds()
                faAssignment!!.timeStamp = 0
                faAssignment!!.createOrUpdate()
                val todo = FATodo().queryFirst { equalTo("todoAssignments.id", faAssignment?.id) }
                if(todo != null){
                    todo.state = TodoState.SIGNED.state
                    todo.editAt = Date()
                    todo.createOrUpdate()
                }
                finish()
            }
        }

        findViewById<ImageView>(R.id.buttonBackChecklistDetails).setOnClickListener {
            // Back keeps the edits made here before closing.
            faAssignment!!.createOrUpdate()
            finish()
        }
    }

    private fun configureView(){
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        findViewById<ConstraintLayout>(R.id.finishChecklistLayout).setBackgroundColor(configurationModules.colors.c1)
        findViewById<ImageView>(R.id.buttonBackChecklistDetails).setBackgroundColor(configurationModules.colors.c2)
        findViewById<TextView>(R.id.textViewFinalize).textColor = configurationModules.colors.c4
        findViewById<TextView>(R.id.textViewAuditCompleted).textColor = configurationModules.colors.c4
        findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign).setSelectedTextColor(configurationModules.colors.c2)
        findViewById<TextView>(R.id.textViewDefectsIdentufued).textColor = configurationModules.colors.c4
        findViewById<Button>(R.id.buttonNextSignature).setBackgroundColor(configurationModules.colors.c2)
        // Default toggle state; initialize switches it when the stored assignment has mangel set.
        setKeineMangelView()


    }

    private fun initialize(){
        // If no assignment matches this id, queryFirst yields null and the !! below throws.
        val id = intent.getStringExtra("AssignmentID")
        faAssignment = FAAssignment().queryFirst { equalTo("id", id) }

        dateTimePicker = findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign)
        // A stored date is shown in the picker; if setting it fails, the error is logged and the
        // picker keeps its own default.
        if(faAssignment!!.dayOfService != null) {
            try {
                Log.d("FinishChecklistView", "${faAssignment!!.dayOfService}")
                dateTimePicker!!.setDefaultDate(faAssignment!!.dayOfService!!)
            }catch (e: Exception){
                DebugHelper.writeExceptionError("FinishChecklistView initialize", "", e.toString())
                Log.d("FinishChecklistView", "$e")
            }
        }else{
            // Without a stored date, the current time becomes the day of service and is saved at
            // once, so the record is never left without one.
            val currentDate = Calendar.getInstance()
            dateTimePicker!!.selectDate(Calendar.getInstance())
            faAssignment!!.dayOfService = currentDate.time
            faAssignment!!.createOrUpdate()

        }

        // The !! throws if mangel is null.
        if(faAssignment?.mangel!!) setMangelVorhandView()

        // Nächste Activity Namen ändern
        findViewById<Button>(R.id.buttonNextSignature).text = nameNextActivity()
    }



    /**
     * Also stores both preference flags in fields for the next-button handler. Only when both
     * flags are false does the button read as finish; any true flag gives the next label.
     */
    private fun nameNextActivity(): String{
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        responsibleSignature = preferences.getBoolean("responsible", true)
        iMySelfSignature = preferences.getBoolean("iMySelf", true)
        nextActivityName = ""
        nextActivityName = if(!iMySelfSignature!!) {
            if(!responsibleSignature!!) {
                resources.getString(R.string.finalize_button_finish)
            }else {
                resources.getString(R.string.finalize_button_next)
            }
        }else{
            resources.getString(R.string.finalize_button_next)
        }
        return nextActivityName
    }

    /**
     * Draws the two halves of a segmented toggle. Corner radii come as (x, y) pairs for top-left,
     * top-right, bottom-right, bottom-left, so the left half is rounded on its outer left corners
     * and the right half on its right corners. The selected half is filled with c2 and uses text
     * colour c3; the other half is transparent with a 3-pixel c2 outline.
     */
    private fun setKeineMangelView(){
        val leftSelected = GradientDrawable()
        leftSelected.shape = GradientDrawable.RECTANGLE
        leftSelected.cornerRadii = arrayOf(25.0f,25.0f,0.0f, 0.0f,0.0f, 0.0f, 25.0f, 25.0f).toFloatArray()
        leftSelected.setColor(configurationModules.colors.c2)
        val rightUnselected = GradientDrawable()
        rightUnselected.shape = GradientDrawable.RECTANGLE
        rightUnselected.cornerRadii = arrayOf(0.0f, 0.0f, 25.0f, 25.0f, 25.0f, 25.0f, 0f, 0f).toFloatArray()
        rightUnselected.setColor(Color.TRANSPARENT)
        rightUnselected.setStroke(3,configurationModules.colors.c2)
        findViewById<TextView>(R.id.textViewKeineMangel).setTextColor(configurationModules.colors.c3)
        findViewById<TextView>(R.id.textViewMangelVorhanden).setTextColor(configurationModules.colors.c2)
        findViewById<TextView>(R.id.textViewKeineMangel).background = leftSelected
        findViewById<TextView>(R.id.textViewMangelVorhanden).background = rightUnselected
    }

    /**
     * Mirror of setKeineMangelView: the right half is filled and the left half is outlined.
     */
    private fun setMangelVorhandView(){
        val rightSelected = GradientDrawable()
        rightSelected.shape = GradientDrawable.RECTANGLE
        rightSelected.cornerRadii = arrayOf(0.0f, 0.0f, 25.0f, 25.0f, 25.0f, 25.0f, 0f, 0f).toFloatArray()
        rightSelected.setColor(configurationModules.colors.c2)
        val leftUnselected = GradientDrawable()
        leftUnselected.shape = GradientDrawable.RECTANGLE
        leftUnselected.cornerRadii = arrayOf(25.0f,25.0f,0.0f, 0.0f,0.0f, 0.0f, 25.0f, 25.0f).toFloatArray()
        leftUnselected.setColor(Color.TRANSPARENT)
        leftUnselected.setStroke(3,configurationModules.colors.c2)
        findViewById<TextView>(R.id.textViewKeineMangel).setTextColor(configurationModules.colors.c2)
        findViewById<TextView>(R.id.textViewMangelVorhanden).setTextColor(configurationModules.colors.c3)
        findViewById<TextView>(R.id.textViewKeineMangel).background = leftUnselected
        findViewById<TextView>(R.id.textViewMangelVorhanden).background = rightSelected
    }

    override fun onResume() {
        super.onResume()
        val id = intent.getStringExtra("AssignmentID")
        // Replaces the in-memory object with the stored record; onPause has already saved any
        // edits, so none are lost.
        faAssignment = FAAssignment().queryFirst { equalTo("id", id) }
    }

    override fun onPause() {
        super.onPause()
        // Saves the current edits whenever the screen leaves the foreground.
        faAssignment!!.createOrUpdate()
    }
}
