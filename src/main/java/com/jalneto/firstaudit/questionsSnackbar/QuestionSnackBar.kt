/*
 * Shows a bottom bar that asks for one answer: a list entry (TEXT), a list entry narrowed by a
 * search box (DROPDOWN), a date (DATE), or a date and time (DATE_TIME). make finds a parent from
 * any view, inflates the custom layout and builds the bar. The init block then shows only the
 * picker that fits the type and wires the two buttons. Finish sends the chosen index or date to
 * SnackBarCallback.confirmOnClick, Clear sends its defaults, and both dismiss the bar. The bar
 * stays up until one of the buttons is pressed, and the caller still has to call show() on the bar
 * that make returns.
 */
package com.jalneto.firstaudit.questionsSnackbar

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.getConfigurationModules
import com.jalneto.firstaudit.extensions.findSuitableParent
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.vibrate
import com.jalneto.firstaudit.questionsSnackbar.SnackBarType.*
import org.jetbrains.anko.textColor
import java.util.Date
import java.util.Locale

class QuestionSnackBar (  val title: String = App.newInstance.string(R.string.snackTitleRevisorLabel), val parent: ViewGroup, private var contentList: Array<String>? = arrayOf(),
                          defaultValueIndex: Int, defaultValueDate: Date,
                          content: QuestionSnackBarView, private val type: SnackBarType, private val ctx: Context, callback: SnackBarCallback) :
    BaseTransientBottomBar<QuestionSnackBar>(parent, content, content) {

    /**
     * Holds the picker's current entries. init sets it only for TEXT and DROPDOWN, and each search
     * rebuilds it. The date types never read it.
     */
    lateinit var filterList: ArrayList<String>

    init {
        //snack bar is custom format and thus fill its own custom view to reset all inner background color
        view.setBackgroundColor(ContextCompat.getColor(view.context, android.R.color.transparent))

        //snack bar is custom format and thus want to have its inner margin when screen pitched
        view.setPadding(0, 0, 0, 0)
        view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

        //show until dismissed
        setDuration(BaseTransientBottomBar.LENGTH_INDEFINITE)

        //finish button listener
        view.findViewById<TextView>(R.id.buttonQuestionFinish).setOnClickListener {
            // Each branch reads the widget that init made visible for that type, so the type must
            // match how the layout was configured.
            when (type) {
                TEXT -> {
                    // TEXT has no search, so the picker's value is already an index into
                    // contentList.
                    callback.confirmOnClick(view.findViewById<NumberPicker>(R.id.snackBarNumberPicker).value)
                    dismissSnack()
                }
                DATE -> {
                    callback.confirmOnClick(endDate = view.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign).date)
                    dismissSnack()
                }
                DATE_TIME -> {
                    callback.confirmOnClick(endDate = view.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign).date)
                    dismissSnack()
                }
                DROPDOWN -> {
                    // The picker's value indexes filterList, and indexOf maps it back to
                    // contentList. For example, with contentList [Ana, Bob, Bea], the query "b"
                    // gives [Empty, Bob, Bea], so value 1 becomes "Bob" and then index 1. Choosing
                    // "Empty" sends -1 unless the list itself holds "Empty", and a duplicate entry
                    // maps to its first occurrence. A value outside filterList sends nothing, but
                    // the bar still closes.
                    val selected = filterList.getOrNull(view.findViewById<NumberPicker>(R.id.snackBarNumberPicker).value)
                    if (selected != null) callback.confirmOnClick(contentList?.indexOf(selected) ?: -1)
                    dismissSnack()
                }
            }

        }
        //clear button listener
        view.findViewById<TextView>(R.id.buttonQuestionClear).setOnClickListener {
            // The defaults send index -1 and a null date, which the callback sees as a cleared
            // answer.
            callback.confirmOnClick()
            dismissSnack()
        }

        //set title
        view.findViewById<TextView>(R.id.textViewQuestionTittle).text = title


        //init searchView
        val searchView: SearchView = view.findViewById(R.id.searchViewSnackBar)
        if (type == DROPDOWN) {
            searchView.visibility = View.VISIBLE
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Rebuilds filterList with a case-insensitive substring match in the default
                // locale. A non-empty query puts "Empty" at index 0, so index 1 is the first
                // match.
                override fun onQueryTextChange(newText: String): Boolean {
                    filterList = ArrayList()
                    if (newText.isNotEmpty()) {
                        filterList.add("Empty")
                    }
                    contentList?.forEach { if (it.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))) filterList.add(it) }

                    with(view.findViewById<NumberPicker>(R.id.snackBarNumberPicker)) {
                        //clear the displayed values before changing the range
                        displayedValues = null

                        // Because displayedValues was nulled above, the new range is not checked
                        // against the labels of the previous search.
                        minValue = 0
                        maxValue = filterList.size - 1
                        if (filterList.size>1) value = 1
                        displayedValues = filterList.toTypedArray()
                        // block editing of the picker's text field
                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        wrapSelectorWheel = false
                    }
                    // Returning false leaves the event unconsumed, so SearchView keeps its default
                    // handling.
                    return false

                }
            })
        } else searchView.visibility = View.GONE

        // Each branch gives both buttons the same labels and colour, and then configures only the
        // picker its type uses.
        when (type) {
            TEXT, DROPDOWN -> {
                //Fill array list
                filterList = ArrayList()
                // The picker and filterList match contentList until a search runs, so DROPDOWN's
                // Finish maps correctly before any query is typed.
                if (contentList != null)
                    for (item in contentList!!) filterList.add(item)

                //init clears and buttonFinish to be custom formated
                view.findViewById<TextView>(R.id.buttonQuestionClear).run {
                    text = ctx.string(R.string.snackBarClearLabel)
                    textColor = getConfigurationModules().colors.c5
                }
                view.findViewById<TextView>(R.id.buttonQuestionFinish).run {
                    text = ctx.string(R.string.snackFinishLabel)
                    textColor = getConfigurationModules().colors.c5
                }

                view.findViewById<NumberPicker>(R.id.snackBarNumberPicker).apply {
                    visibility = View.VISIBLE
                    minValue = 0
                    // contentList must be non-null here, or !! throws. An empty list (a checklist
                    // without revisors) leaves one empty slot, as NumberPicker rejects -1.
                    maxValue = maxOf(contentList!!.size - 1, 0)
                    // With -1, the picker stays at minValue 0.
                    if (defaultValueIndex != -1) value = defaultValueIndex
                    displayedValues = contentList?.takeIf { it.isNotEmpty() }
                    // block editing of the picker's text field
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    wrapSelectorWheel = false

                    //Set text and outline color
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setTextColor(getConfigurationModules().colors.c2)
                        outlineAmbientShadowColor = getConfigurationModules().colors.c2
                        outlineSpotShadowColor = getConfigurationModules().colors.c2
                    }
                    // Vibrates only when the value actually moves.
                    setOnValueChangedListener { picker, oldVal, newVal ->
                        if (oldVal != newVal) picker.context.vibrate()
                    }
                }
            }
            DATE -> {
                //init clears and buttonFinish to be custom formated
                view.findViewById<TextView>(R.id.buttonQuestionClear).run {
                    text = ctx.string(R.string.snackBarClearLabel)
                    textColor = getConfigurationModules().colors.c5
                }
                view.findViewById<TextView>(R.id.buttonQuestionFinish).run {
                    text = ctx.string(R.string.snackFinishLabel)
                    textColor = getConfigurationModules().colors.c5
                }

                // Turns off the hour, minute and day wheels, so only day of month, month and year
                // remain. The picker starts at defaultValueDate.
                view.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign).apply {
                    visibility = View.VISIBLE
                    setDefaultDate(defaultValueDate)
                    setDisplayHours(false)
                    setDisplayMinutes(false)
                    setDisplayDays(false)
                    setDisplayMonthNumbers(true)
                    setDisplayMonths(true)
                    setDisplayYears(true)
                    setDisplayDaysOfMonth(true)
                    setSelectorColor(getConfigurationModules().colors.c2)
                    setSelectedTextColor(getConfigurationModules().colors.c3)

                    // Vibrates on every date change.
                    addOnDateChangedListener { _, _ ->
                        this.context.vibrate()
                    }
                }
            }
            DATE_TIME -> {
                view.findViewById<TextView>(R.id.buttonQuestionClear).run {
                    text = ctx.string(R.string.snackBarClearLabel)
                    textColor = getConfigurationModules().colors.c5
                }
                view.findViewById<TextView>(R.id.buttonQuestionFinish).run {
                    text = ctx.string(R.string.snackFinishLabel)
                    textColor = getConfigurationModules().colors.c5
                }

                // Same as DATE, plus hours and minutes in 24-hour format with one-minute steps.
                view.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign).apply {
                    visibility = View.VISIBLE
                    setDefaultDate(defaultValueDate)
                    setDisplayHours(true)
                    setDisplayMinutes(true)
                    setDisplayDays(false)
                    setDisplayMonthNumbers(true)
                    setDisplayMonths(true)
                    setDisplayYears(true)
                    setDisplayDaysOfMonth(true)
                    setIsAmPm(false) //24 hours
                    setStepSizeMinutes(1) //increment interval of minutes by 1
                    setSelectorColor(getConfigurationModules().colors.c2)
                    setSelectedTextColor(getConfigurationModules().colors.c3)


                    addOnDateChangedListener { _, _ ->
                        this.context.vibrate()
                    }
                }
            }
        }
    }

    /**
     * Both buttons close the bar through this method.
     */
    private fun dismissSnack() {
        dismiss()
    }

    companion object {

        /**
         * Creates a QuestionSnackBar attached to a suitable parent of the given view,
         * using the custom snackbar layout as content.
         */
        fun make(view: View, contentList: Array<String>?, defaultValueIndex: Int = 0,
                 defaultValueDate: Date? = Date(), type: SnackBarType, title: String = "", context: Context, callback: SnackBarCallback): QuestionSnackBar {

            // BaseTransientBottomBar needs a ViewGroup to attach to.
            val parent = view.findSuitableParent() ?: throw IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view.")

            //with findSuitableParent, use Layout Inflater(ourselve) and show custom SnackBarLayout (from resources)
            val customView = LayoutInflater.from(view.context).inflate(
                R.layout.snackbar_layout, parent, false) as QuestionSnackBarView

            // make always passes a title, defaulting to "", so the constructor's default string
            // resource applies only to direct constructor calls. A null defaultValueDate becomes
            // the current time.
            return QuestionSnackBar(title, parent, contentList, defaultValueIndex, defaultValueDate ?: Date(), customView, type, context, callback)
        }
    }
}
