/*
 * Robolectric tests of the assignment detail's Edit button, the checklist editor and the screens
 * it opens. Most tests reach the editor through openEditor: it logs in, taps the first station of
 * tour 101 to create an assignment, and starts the editor from the detail screen. Rows are found
 * in the adapter's questionComponentsList by sort number and layout id. The RecyclerView is laid
 * out 40000 px tall so every row has a holder to click. Answers are read back from the first
 * stored assignment, so each test relies on exactly one assignment existing. Results of activities
 * started for a result are handed back by hand through receiveResult. Modules switched on are
 * switched off again after each test.
 */
package com.jalneto.firstaudit

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.github.gcacace.signaturepad.views.SignaturePad
import com.karumi.dexter.DexterActivity
import com.jalneto.firstaudit.domain.model.MVQuestionDescription
import com.jalneto.firstaudit.domain.model.MVRevisor
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FADependency
import com.jalneto.firstaudit.dpModel.FADependencyItem
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.dpModel.getJsonData
import com.jalneto.firstaudit.helper.EditChecklistHelper
import com.jalneto.firstaudit.ui.activities.AssignmentDetailViewActivity
import com.jalneto.firstaudit.ui.activities.BarcodeScannerActivity
import com.jalneto.firstaudit.ui.activities.DataSetViewActivity
import com.jalneto.firstaudit.ui.activities.ExpandTextActivity
import com.jalneto.firstaudit.ui.activities.FinishChecklistViewActivity
import com.jalneto.firstaudit.ui.activities.GlobalSignatureActivity
import com.jalneto.firstaudit.ui.activities.PhotoDetailViewActivity
import com.jalneto.firstaudit.ui.activities.PhotoListViewActivity
import com.jalneto.firstaudit.ui.activities.ShowDataFromBackendActivity
import com.jalneto.firstaudit.ui.activities.StationViewActivity
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistActivity
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Issue 6: the assignment detail's Edit button and the checklist editor (jobs 37–55). */
@RunWith(RobolectricTestRunner::class)
class EditChecklistTest {


    /** Logs in, creates an assignment of tour 101 by tapping its first station, returns its id. */
    private fun createAssignment(b: Backend): String {
        // Login has to come first, because the data set screen and the assignment belong to the
        // logged-in user.
        login(b)
        val sets = start<DataSetViewActivity>(null)
        sets.click(R.id.chipFavorites)   // tour 101 is a favourite
        val list = sets.findViewById<RecyclerView>(R.id.DataSetList)
        layout(list)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        var open: Intent? = null
        idleUntil { open = shadowOf(sets).nextStartedActivity; open != null }
        // The POSITION extra is the tour's index in the JSON tours list, not its id 101.
        assertEquals(getJsonData().tours.indexOfFirst { it.id == 101 }, open!!.getIntExtra("POSITION", -1))
        val stations = start<StationViewActivity>(open)
        val rv = stations.findViewById<RecyclerView>(R.id.RecyclerViewStation)
        layout(rv)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The assignment is created after the tap through the looper, so the test polls Realm
        // until it exists.
        idleUntil { FAAssignment().queryAll().isNotEmpty() }
        return FAAssignment().queryAll().first().id
    }

    /**
     * setup() runs create, start and resume, so the detail screen has loaded the assignment before
     * Edit is clicked.
     */
    private fun detail(id: String) = Robolectric.buildActivity(AssignmentDetailViewActivity::class.java,
        Intent().putExtra("AssignmentID", id)).setup().get()

    /** The detail screen's Edit click; returns the intent it started (or null). */
    private fun clickEdit(detail: Activity): Intent? {
        // Earlier intents are thrown away first, so the intent read below can only come from this
        // click.
        drain(detail)
        detail.click(R.id.buttonEditAssignmentDetail)
        idle()
        // Null means Edit was refused. The tests then expect a dialog instead.
        return shadowOf(detail).nextStartedActivity
    }

    /** Full path: login → station → detail → Edit → the editor. */
    private fun openEditor(b: Backend): EditChecklistActivity {
        val id = createAssignment(b)
        val next = clickEdit(detail(id))!!
        assertEquals(EditChecklistActivity::class.java.name, next.component!!.className)
        // A collapsed header is opened at once, so callers can find question rows without knowing
        // the header setting.
        return start<EditChecklistActivity>(next).expanded()
    }

    /** With Kopfzeile_Einklappen the checklist opens with its header collapsed: open it. */
    private fun EditChecklistActivity.expanded() = apply {
        // With the header collapsed, no row of sort 2 (the first question under header 1) is
        // listed, and one tap on its collapse button opens it.
        if (rows().none { it.sortNumber() == 2 }) tap(1, R.layout.question_description_row, R.id.collapseButton)
    }

    /**
     * Only modules switched on are recorded, so switchModulesBack turns exactly those off again.
     */
    private val switched = mutableListOf<String>()

    @org.junit.Before
    fun setUp() = freshPrefs()

    /** The parsed configuration is cached across tests: switch the modules back. */
    @org.junit.After
    fun switchModulesBack() = switched.forEach { module(it, false) }

    /** Started intents are kept application-wide: forget the ones before the next click. */
    private fun drain(a: Activity) {
        // Each call removes one intent, so the loops empty both queues. The Unit body only
        // satisfies the while syntax.
        while (shadowOf(a).nextStartedActivity != null) Unit
        while (shadowOf(a).nextStartedActivityForResult != null) Unit
    }

    /**
     * visible() attaches the window, which views need in order to be measured and to take clicks
     * and touches.
     */
    private inline fun <reified T : Activity> start(i: Intent?): T =
        Robolectric.buildActivity(T::class.java, i).setup().visible().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling first lets the adapter's pending updates land. The 40000 px height then fits every
     * checklist row.
     */
    private fun layout(rv: RecyclerView) {
        idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 40000)
    }

    private fun EditChecklistActivity.rv() = findViewById<RecyclerView>(R.id.recyclerViewCheckList)

    @Suppress("UNCHECKED_CAST")
    private fun EditChecklistActivity.rows(): List<ViewType<*>> {
        val adapter = rv().adapter!!
        // questionComponentsList is a private adapter field, so renaming it breaks every lookup in
        // these tests.
        val f = adapter.javaClass.getDeclaredField("questionComponentsList").apply { isAccessible = true }
        return f.get(adapter) as List<ViewType<*>>
    }

    /** The view of the first row of [question]'s sort number whose layout is [layoutId]. */
    private fun EditChecklistActivity.row(sort: Int, layoutId: Int, nth: Int = 0): View {
        // The index is taken from the adapter list before layout. If fewer than nth + 1 rows
        // match, this throws IndexOutOfBoundsException.
        val index = rows().withIndex().filter { it.value.sortNumber() == sort && it.value.layoutId() == layoutId }[nth].index
        layout(rv())
        return rv().findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** The revisor row (or, with [type], the deficiency-type row) of [sort]. */
    private fun EditChecklistActivity.revisor(sort: Int, type: Boolean, viewId: Int) {
        // A question has a revisor row and a deficiency-type row with the same layout.
        // isDeficiencyType tells them apart, and nth is the position among that question's
        // revisor-layout rows.
        val nth = rows().filter { it.sortNumber() == sort && it.layoutId() == R.layout.question_revisor_raw }
            .indexOfFirst { (it.data() as MVRevisor).isDeficiencyType == type }
        tap(sort, R.layout.question_revisor_raw, viewId, nth)
    }

    private fun EditChecklistActivity.tap(sort: Int, layoutId: Int, viewId: Int, nth: Int = 0) {
        row(sort, layoutId, nth).findViewById<View>(viewId).performClick()
        idle()
    }

    /**
     * Reads the live Realm state of the first assignment, so each call sees the latest stored
     * answers.
     */
    private fun question(sort: Int): FAQuestion =
        FAAssignment().queryAll().first().faChecklist!!.faQuestions.first { it.sortNumber == sort }

    private fun answers(sort: Int) = question(sort).faAnswers.map { it.answer }

    /**
     * Pickers open as the presenter's snackbar. The !! fails if no picker is open.
     */
    private fun EditChecklistActivity.bar() = presenter.questionSnackBar!!.view
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** A short pen stroke on a signature pad. */
    private fun View.stroke() {
        // Three events 40 ms apart, each moved by (15, 10): down at (2, 2), move at (17, 12), up
        // at (32, 22). That is enough for the pad to record a line.
        val t = SystemClock.uptimeMillis()
        for ((i, a) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            dispatchTouchEvent(MotionEvent.obtain(t, t + 40L * i, a, 2f + 15 * i, 2f + 10 * i, 0))
    }

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()


    @Test
    fun editOpensFromDetailWithTimeStampAndIsBlockedWhenSentOrSigned() {
        Backend("edit37").use { b ->
            val id = createAssignment(b)
            // Opening the editor stamps timeStamp, and the intent carries the id as
            // "assignmentId".
            val next = clickEdit(detail(id))!!
            assertEquals(EditChecklistActivity::class.java.name, next.component!!.className)
            assertEquals(id, next.getStringExtra("assignmentId"))
            val stamped = FAAssignment().queryFirst { equalTo("id", id) }!!
            assertTrue(stamped.timeStamp > 0)

            stamped.isSigned = true
            stamped.createOrUpdate()
            // A signed assignment returns no intent and shows a dialog instead.
            assertNull(clickEdit(detail(id)))
            assertTrue(latestDialog()!!.isShowing)

            stamped.isSigned = false
            stamped.state = "verschickt"
            stamped.createOrUpdate()
            // The dialog record is cleared so the check below can only pass on a new dialog.
            ShadowAlertDialog.reset()
            assertNull(clickEdit(detail(id)))
            assertNotNull(latestDialog())

            stamped.state = "inbearbeitung"
            // A type-1 assignment that is not checked out is blocked like a signed or sent one.
            stamped.type = 1
            stamped.isCheckedOut = false
            stamped.createOrUpdate()
            ShadowAlertDialog.reset()
            assertNull(clickEdit(detail(id)))
            assertNotNull(latestDialog())
        }
    }


    @Test
    fun tapAnswersAreStoredAndToggled() {
        Backend("edit39").use { b ->
            val editor = openEditor(b)
            assertEquals("inbearbeitung", FAAssignment().queryAll().first().state)
            val yn = R.layout.yes_no_not_relevant_row
            // Yes stores "1", and ticking it again clears the answer to "".
            editor.tap(2, yn, R.id.jaCheckBox)
            assertEquals("1", answers(2)[0])
            editor.tap(2, yn, R.id.jaCheckBox)
            assertEquals("", answers(2)[0])
            // No stores "0" and not relevant stores "2".
            editor.tap(5, yn, R.id.noCheckBox)
            assertEquals("0", answers(5)[0])
            editor.tap(6, yn, R.id.notRelevantCheckBox)
            assertEquals("2", answers(6)[0])

            val choice = R.layout.question_multiple_singel_answer_row
            // On question 7 the second tick clears the first. On question 8 every tick stays, and
            // ticking again clears one. Index 0 of these answer lists is not an option flag, so
            // the flags start at index 1.
            editor.tap(7, choice, R.id.checkBoxAntwort, 0)
            editor.tap(7, choice, R.id.checkBoxAntwort, 1)
            assertEquals(listOf("0", "1"), answers(7).subList(1, 3))
            editor.tap(8, choice, R.id.checkBoxAntwort, 0)
            editor.tap(8, choice, R.id.checkBoxAntwort, 2)
            assertEquals(listOf("1", "0", "1"), answers(8).subList(1, 4))
            editor.tap(8, choice, R.id.checkBoxAntwort, 0)
            assertEquals("0", answers(8)[1])
        }
    }

    @Test
    fun dependencyShowsAndHidesQuestion() {
        Backend("edit39dep").use { b ->
            val editor = openEditor(b)
            val text = R.layout.text_answer_row
            // Question 3 depends on question 2, so its text row only exists while question 2 is
            // answered No.
            assertTrue(editor.rows().none { it.sortNumber() == 3 })
            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.noCheckBox)
            assertTrue(editor.rows().any { it.sortNumber() == 3 && it.layoutId() == text })
            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.jaCheckBox)
            assertTrue(editor.rows().none { it.sortNumber() == 3 })
            // Hiding is stored on the question as well, not only in the row list.
            assertEquals(false, question(3).isVisibleForDependency)
        }
    }

    @Test
    fun deficientAnswerBringsRevisorRowsAndRevisorIsChosen() {
        Backend("edit39def").use { b ->
            val editor = openEditor(b)
            val rev = R.layout.question_revisor_raw
            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.noCheckBox)
            // A deficient No adds two revisor-layout rows: the revisor and the deficiency type.
            assertEquals(2, editor.rows().count { it.sortNumber() == 2 && it.layoutId() == rev })
            // job 51: revisor, end date and deficiency type through the snackbar pickers
            editor.revisor(2, false, R.id.textViewRevisorName)
            val bar = editor.bar()
            // NumberPicker value 1 chooses the revisor stored as auditor2.
            bar.findViewById<NumberPicker>(R.id.snackBarNumberPicker).value = 1
            bar.click(R.id.buttonQuestionFinish)
            assertEquals("auditor2", question(2).faAnswers[0]!!.revisor!!.username)
            editor.revisor(2, false, R.id.textViewRevisorEndDatum)
            val date = editor.bar()
            // Finishing the date picker without a change still stores a date.
            date.click(R.id.buttonQuestionFinish)
            assertNotNull(question(2).faAnswers[0]!!.revisorEndDate)
            editor.revisor(2, true, R.id.textViewRevisorName)
            val type = editor.bar()
            type.findViewById<NumberPicker>(R.id.snackBarNumberPicker).value = 2
            type.click(R.id.buttonQuestionFinish)
            assertEquals("Ordnung", question(2).deficiencyType)

            // Answering Yes removes both rows and clears the chosen revisor.
            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.jaCheckBox)
            assertEquals(0, editor.rows().count { it.sortNumber() == 2 && it.layoutId() == rev })
            assertNull(question(2).faAnswers[0]!!.revisor)
        }
    }

    @Test
    fun revisorOfForcedDeficiencyIsKeptOnAnswerChange() {
        Backend("edit51keep").use { b ->
            val id = createAssignment(b)
            // deficiency -1 shows the revisor rows whatever the answer
            question(15).apply { deficiency = -1 }.createOrUpdate()
            val chosen = FAAssignment().queryFirst { equalTo("id", id) }!!.faChecklist!!.faRevisors[0]
            question(15).faAnswers[0]!!.apply { revisor = chosen; revisorEndDate = java.util.Date() }.createOrUpdate()
            val editor = start<EditChecklistActivity>(clickEdit(detail(id))).expanded()
            val rev = R.layout.question_revisor_raw
            assertTrue(editor.rows().any { it.sortNumber() == 15 && it.layoutId() == rev })
            // ChangeComponent holds the question id, the answer id, an index of 0 and the new
            // value. This reaches the presenter the way a typed answer would.
            editor.presenter.questionChange(ChangeComponent(question(15).questionID, question(15).faAnswers[0]!!.answerId, 0, "frei"))
            idle()
            assertEquals("frei", answers(15)[0])
            // The rows and the revisor survive the change because deficiency -1 shows them
            // whatever the answer is.
            assertTrue(editor.rows().any { it.sortNumber() == 15 && it.layoutId() == rev })
            assertNotNull(question(15).faAnswers[0]!!.revisorEndDate)
            assertEquals(chosen.username, question(15).faAnswers[0]!!.revisor?.username)
        }
    }

    @Test
    fun revisorPickerOfChecklistWithoutRevisorsOpens() {
        Backend("edit51").use { b ->
            val id = createAssignment(b)
            // The checklist has no revisors to offer. Finishing the picker must then leave the
            // revisor null without throwing.
            FAAssignment().queryFirst { equalTo("id", id) }!!.faChecklist!!.apply { faRevisors.clear() }.createOrUpdate()
            val editor = start<EditChecklistActivity>(clickEdit(detail(id))).expanded()
            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.noCheckBox)
            editor.revisor(2, false, R.id.textViewRevisorName)
            editor.bar().click(R.id.buttonQuestionFinish)
            assertNull(question(2).faAnswers[0]!!.revisor)
        }
    }

    /** Opens the expanded text for [view], types [text], goes back and hands the result over. */
    private fun EditChecklistActivity.expand(view: View, text: String) {
        view.performClick()
        idle()
        // The click starts ExpandTextActivity for a result, and the request is taken here so its
        // result can be returned by hand.
        val intent = shadowOf(this).nextStartedActivityForResult
        val expand = start<ExpandTextActivity>(intent.intent)
        expand.findViewById<EditText>(R.id.editTextExpandEditText).setText(text)
        expand.click(R.id.backButton)
        val se = shadowOf(expand)
        assertTrue(expand.isFinishing)
        // The result is handed back by hand, because the two activities are built separately and
        // nothing routes it between them.
        shadowOf(this).receiveResult(intent.intent, se.resultCode, se.resultIntent)
        idle()
    }

    @Test
    fun expandedTextAndCommentaryAreSaved() {
        Backend("edit40").use { b ->
            val editor = openEditor(b)
            val text = R.layout.text_answer_row
            editor.expand(editor.row(15, text).findViewById(R.id.answerTextView), "Gang frei")
            assertEquals("Gang frei", answers(15)[0])
            assertEquals("Gang frei", editor.row(15, text).findViewById<TextView>(R.id.answerTextView).text.toString())
            // a number outside value_min..value_max is a deficiency: revisor rows appear
            editor.expand(editor.row(9, text).findViewById(R.id.answerTextView), "30")
            assertEquals("30", answers(9)[0])
            assertTrue(editor.rows().any { it.sortNumber() == 9 && it.layoutId() == R.layout.question_revisor_raw })

            val util = R.layout.question_utilities_row
            editor.expand(editor.row(2, util).findViewById(R.id.commentaryUtilityButtonLayout), "Kiste im Weg")
            assertEquals("Kiste im Weg", question(2).commentary)
            // The status view marks that a comment exists.
            assertEquals(View.VISIBLE, editor.row(2, util).findViewById<View>(R.id.commentaryStatusView).visibility)
        }
    }

    @Test
    fun pickersSetDateTimeAndDropdownsAndClearAnswer() {
        Backend("edit45").use { b ->
            val editor = openEditor(b)
            val text = R.layout.text_answer_row
            editor.tap(12, text, R.id.answerTextView)
            val picker = editor.bar()
            picker.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign)
                .selectDate(java.util.Calendar.getInstance().apply { set(2024, 2, 5, 14, 30) })
            picker.click(R.id.buttonQuestionFinish)
            assertEquals("05.03.2024 14:30", answers(12)[0])

            editor.tap(13, text, R.id.answerTextView)
            val drop = editor.bar()
            // The query "log" filters the dropdown. Finish then takes the matching entry
            // "Logistik".
            drop.findViewById<SearchView>(R.id.searchViewSnackBar).setQuery("log", false)
            drop.click(R.id.buttonQuestionFinish)
            assertEquals("Logistik", answers(13)[0])

            editor.tap(14, text, R.id.answerTextView)
            val basic = editor.bar()
            basic.findViewById<NumberPicker>(R.id.snackBarNumberPicker).value = 2
            basic.click(R.id.buttonQuestionFinish)
            // Index 0 holds the chosen label, and the rest hold one flag per option, with "1" only
            // on the chosen one.
            assertEquals(listOf("quartalsweise", "0", "1", "0"), answers(14))

            // job 47: clear an answer (the QR row's clear icon, after a confirmation)
            editor.presenter.questionChange(ChangeComponent(
                question(10).questionID, question(10).faAnswers[0]!!.answerId, 0, "ABC-1"))
            // On a QR row the expand button acts as the clear icon. It asks before clearing.
            editor.tap(10, text, R.id.expandButton)
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("", answers(10)[0])
        }
    }

    @Test
    fun finalizeListsMissingRequiredAnswersThenOpensFinish() {
        Backend("edit55").use { b ->
            val editor = openEditor(b)
            val finish = editor.findViewById<View>(R.id.buttonFinalizeChecklist)
            assertEquals(View.VISIBLE, finish.visibility)
            finish.performClick()
            idle()
            // With required answers missing, finalizing shows a dialog listing the question texts
            // instead of leaving.
            val msg = shadowOf(latestDialog()!!).message.toString()
            assertTrue(msg, msg.contains("Sind die Fluchtwege frei?"))
            val desc = editor.rows().first { it.sortNumber() == 2 && it.layoutId() == R.layout.question_description_row }
            assertTrue((desc.data() as MVQuestionDescription).isRequired)

            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.jaCheckBox)
            editor.tap(8, R.layout.question_multiple_singel_answer_row, R.id.checkBoxAntwort, 0) // unticked "Helm" is a deficiency
            // Old intents are dropped so the intent read after the second finish comes from it.
            drain(editor)
            finish.performClick()
            idle()
            assertEquals(FinishChecklistViewActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        }
    }

    /** Switches a module of the stored configuration the way the app stores it. */
    private fun module(name: String, on: Boolean) {
        // The configuration is stored as JSON in the preferences. One enabled_modules entry is set
        // to 1 or 0 there and parsed again, as the app stores it.
        val json = org.json.JSONObject(sharedPrefs.getValue(sharedPrefs.keyAppConfiguration, "") as String)
        json.getJSONObject("enabled_modules").put(name, if (on) 1 else 0)
        MapperExtensions.setConfigurationData(json.toString())
        if (on) switched += name
    }

    @Test
    fun globalSignatureIsAskedFirstAndStampedOnChangedQuestion() {
        Backend("edit38").use { b ->
            val id = createAssignment(b)
            module("Global_Signatures", true)
            val next = clickEdit(detail(id))!!
            assertEquals(GlobalSignatureActivity::class.java.name, next.component!!.className)
            val sign = start<GlobalSignatureActivity>(next)
            // Next on an empty pad only shows a hint dialog, and its positive button closes the
            // dialog.
            sign.click(R.id.buttonNextCheckListGlobal)   // unsigned: the hint; Reset still works after it
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            sign.findViewById<View>(R.id.signaturePadGlobal).stroke()
            sign.click(R.id.buttonResetSignatureGlobal)
            // Reset asks for confirmation before it clears the pad.
            assertEquals(getApplication().getString(R.string.confirmGlobalSignatureDelete), shadowOf(latestDialog()).message)
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertTrue(sign.findViewById<SignaturePad>(R.id.signaturePadGlobal).isEmpty)
            sign.findViewById<View>(R.id.signaturePadGlobal).stroke()
            sign.click(R.id.buttonNextCheckListGlobal)
            // A signed pad leads on to the editor.
            val editIntent = shadowOf(sign).nextStartedActivity
            assertEquals(EditChecklistActivity::class.java.name, editIntent.component!!.className)
            val editor = start<EditChecklistActivity>(editIntent).expanded()
            editor.tap(5, R.layout.yes_no_not_relevant_row, R.id.jaCheckBox)
            assertEquals("1", answers(5)[0])
            // Changing an answer stamps that question with the path of a stored signature file. An
            // untouched question keeps "".
            assertTrue(File(question(5).globalSignature).exists())
            assertEquals("", question(6).globalSignature)
        }
    }

    @Test
    fun attachmentIsDownloadedAndOpened() {
        Backend("edit48").use { b ->
            val editor = openEditor(b)
            editor.tap(2, R.layout.question_utilities_row, R.id.infoUtilityButton)
            var view: Intent? = null
            // The attachment is downloaded first, so the view intent only comes once the download
            // is done.
            idleUntil { view = shadowOf(editor).nextStartedActivity; view != null }
            assertEquals(Intent.ACTION_VIEW, view!!.action)
            assertEquals("application/pdf", view!!.type)
        }
    }

    @Test
    fun headersCollapseAndTranslationShows() {
        Backend("edit52").use { b ->
            val editor = openEditor(b)
            editor.tap(1, R.layout.question_description_row, R.id.collapseButton)
            assertTrue(editor.rows().none { it.sortNumber() == 2 })
            // Collapsing hides the header's questions and stores isVisible = false on them.
            assertEquals(false, question(2).isVisible)
            editor.tap(1, R.layout.question_description_row, R.id.collapseButton)
            // Expanding brings back the rows up to the last question (sort 15).
            assertTrue(editor.rows().any { it.sortNumber() == 15 })

            // job 53: long press shows the translation
            editor.row(1, R.layout.question_description_row).performLongClick()
            idle()
            // A long press shows the header's translated text in a dialog.
            assertEquals("General", shadowOf(latestDialog()!!).message.toString())
        }
    }

    @Test
    fun previousChecklistDataOpensWithBearerToken() {
        Backend("edit54").use { b ->
            val editor = openEditor(b)
            drain(editor)
            editor.click(R.id.buttonShowDataFromBackend)
            val next = shadowOf(editor).nextStartedActivity
            assertEquals(ShowDataFromBackendActivity::class.java.name, next.component!!.className)
            val show = start<ShowDataFromBackendActivity>(next)
            val web = shadowOf(show.findViewById<WebView>(R.id.showDataWebView))
            // The web view opens the backend's customvalues URL.
            assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith("${b.url}/web/v2/appconnect/customvalues/"))
            // The Authorization header has to carry the stored token, because the page needs it.
            assertEquals("Bearer " + sharedPrefs.getValue(sharedPrefs.keyAuthToken, ""),
                web.lastAdditionalHttpHeaders["Authorization"])
        }
    }

    @Test
    fun adHocQuestionIsAddedAndDeleted() {
        Backend("edit49").use { b ->
            val id = createAssignment(b)
            module("Begehungsfragen", true)
            val editor = start<EditChecklistActivity>(clickEdit(detail(id))).expanded()
            val count = FAAssignment().queryAll().first().faChecklist!!.faQuestions.size
            // With the module on, the add-question button appears as a row of sort -1.
            editor.tap(-1, R.layout.begehungs_fragen_button_layout, R.id.buttonBegehungsFragen)
            val questions = FAAssignment().queryAll().first().faChecklist!!.faQuestions
            assertTrue(questions.size > count)
            // The new question is appended last and marked isNewAdded.
            val added = questions.last()!!
            assertTrue(added.isNewAdded)
            assertTrue(editor.rows().any { it.questionID() == added.questionID })

            editor.tap(added.sortNumber, R.layout.question_utilities_row, R.id.deleteUtilityButton)
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertTrue(editor.rows().none { it.questionID() == added.questionID })
            // Deleting takes the question out of the rows and out of Realm, not just hiding it.
            assertTrue(FAQuestion().queryFirst { equalTo("questionID", added.questionID) } == null)
        }
    }

    /**
     * A new stream on every call, because the content resolver reads each registered stream only
     * once.
     */
    private fun pngStream(): java.io.InputStream {
        val out = java.io.ByteArrayOutputStream()
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, out)
        return java.io.ByteArrayInputStream(out.toByteArray())
    }

    @Test
    fun photosFromCameraAndGalleryAreAnnotatedAndDeleted() {
        Backend("edit41").use { b ->
            val app = getApplication()
            // Granting these permissions up front keeps permission screens out of the photo flow.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            // A resolving activity is registered for ACTION_IMAGE_CAPTURE, so the camera intent
            // has somewhere to go.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "cam" } })
            val editor = openEditor(b)
            drain(editor)
            editor.tap(2, R.layout.question_utilities_row, R.id.cameraUtilityButtonLayout)
            val open = shadowOf(editor).nextStartedActivityForResult.intent
            val photos = start<PhotoListViewActivity>(open)

            photos.click(R.id.buttonTakePhotoCamera)
            var camera: Intent? = null
            idleUntil { camera = shadowOf(photos).nextStartedActivityForResult?.intent; camera != null }
            // The camera writes to the EXTRA_OUTPUT URI. Registering a PNG stream there stands for
            // the taken photo.
            val out = camera!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            shadowOf(app.contentResolver).registerInputStream(out, pngStream())
            shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null)

            photos.click(R.id.buttonTakePhotoGallery)
            var gallery: Intent? = null
            idleUntil { gallery = shadowOf(photos).nextStartedActivityForResult?.intent; gallery != null }
            val picked = Uri.parse("content://media/external/images/media/77")
            shadowOf(app.contentResolver).registerInputStream(picked, pngStream())
            // The gallery result carries the picked URI as intent data.
            shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picked))
            assertEquals(2, question(2).faAnswers[0]!!.faImage.size)

            // job 42: annotate the first photo with the blue pen, then delete the second
            val list = photos.findViewById<RecyclerView>(R.id.photoList)
            layout(list)
            // a photo bound again shows its cached thumbnail and its delete button
            val delete = { list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.buttonDeletePhoto) }
            // Thumbnails load asynchronously, so the test waits until the delete button shows. The
            // notifyDataSetChanged below then checks that a rebound holder shows it too.
            idleUntil { delete().visibility == View.VISIBLE }
            list.adapter!!.notifyDataSetChanged()
            layout(list)
            assertEquals(View.VISIBLE, delete().visibility)
            list.findViewHolderForAdapterPosition(0)!!.itemView.click(R.id.news_image_landscape)
            val detailIntent = shadowOf(photos).nextStartedActivity
            val image = question(2).faAnswers[0]!!.faImage[0]!!
            // The file's timestamp is set to 0, so a later timestamp above 0 proves that saving
            // wrote the file.
            File(image.path!!).setLastModified(0)
            val draw = start<PhotoDetailViewActivity>(detailIntent)
            // Window focus and a measured decor view give the editor its size before drawing.
            draw.onWindowFocusChanged(true)
            draw.window.decorView.apply {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 1920)
            }
            draw.click(R.id.buttonPenBlue)
            draw.findViewById<View>(R.id.imageEditorPad).stroke()
            draw.click(R.id.buttonSaveImage)
            idleUntil { draw.isFinishing }
            assertTrue(File(image.path!!).lastModified() > 0)   // the drawn-on photo was written back

            // a photo file that can't be decoded opens an empty editor
            File(question(2).faAnswers[0]!!.faImage[1]!!.path!!).writeText("")
            list.findViewHolderForAdapterPosition(1)!!.itemView.click(R.id.news_image_landscape)
            val broken = start<PhotoDetailViewActivity>(shadowOf(photos).nextStartedActivity)
            assertNull(broken.findViewById<android.widget.ImageView>(R.id.imageViewEditor).drawable)

            list.findViewHolderForAdapterPosition(1)!!.itemView.click(R.id.buttonDeletePhoto)
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(1, question(2).faAnswers[0]!!.faImage.size)

            photos.click(R.id.buttonBackImageEditor)
            // The photo list's result is returned to the editor by hand. The count on the row then
            // drops to 1.
            shadowOf(editor).receiveResult(open, shadowOf(photos).resultCode, shadowOf(photos).resultIntent)
            idle()
            assertEquals("1", editor.row(2, R.layout.question_utilities_row)
                .findViewById<TextView>(R.id.imageCountTextView).text.toString())
        }
    }

    @Test
    fun qrCodeIsScannedIntoAnswer() {
        Backend("edit43").use { b ->
            val app = getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // The PNG path is put in the preferences before the editor opens.
            cameraShowsQrCode("ANLAGE-4711")

            val editor = openEditor(b)
            drain(editor)
            editor.tap(10, R.layout.text_answer_row, R.id.answerTextView)
            var scan: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            idleUntil { scan = shadowOf(editor).nextStartedActivityForResult; scan != null }
            val scanner = start<BarcodeScannerActivity>(scan!!.intent)
            // Calling the fake holder's surfaceCreated callbacks is what starts the camera and the
            // scanning.
            val holder = shadowOf(scanner.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            idleUntil { scanner.isFinishing }
            // The scanner's result goes back to the editor by hand, and it lands in question 10.
            shadowOf(editor).receiveResult(scan!!.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            idle()
            assertEquals("ANLAGE-4711", answers(10)[0])
        }
    }

    /** The camera stand-in's frame: a QR code of [text]. */
    private fun cameraShowsQrCode(text: String) {
        val app = getApplication()
        // A 200x200 QR code of text as a bit matrix.
        val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200)
        val bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Set modules get -0x1000000 (opaque black in ARGB) and the rest get -1 (opaque white), so
        // a decoder can read the code.
        for (x in 0 until 200) for (y in 0 until 200) bmp.setPixel(x, y, if (matrix[x, y]) -0x1000000 else -1)
        val png = File(app.cacheDir, "qr.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // commit() writes the path to the default preferences at once, before the scanner reads
        // cameraSourceImage.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("cameraSourceImage", png.absolutePath).commit()
    }

    /** Camera permission granted on the first scan, while the preview surface stays: it scans. */
    @Test
    fun qrCodeIsScannedAfterPermissionIsGranted() {
        // This test needs no backend. The scanner is started on its own with a questionId extra.
        val app = getApplication()
        cameraShowsQrCode("ANLAGE-0815")
        val scan = Robolectric.buildActivity(BarcodeScannerActivity::class.java,
            Intent(app, BarcodeScannerActivity::class.java).putExtra("questionId", "q10")).setup()
        val holder = shadowOf(scan.get().findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // Without camera permission the scanner starts Dexter's permission activity.
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, ask.component!!.className)
        scan.pause()   // the permission screen covers the scanner; its surface stays
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Robolectric.buildActivity(DexterActivity::class.java, ask).setup()
        // Resuming with the surface still there has to restart scanning without a new
        // surfaceCreated.
        scan.resume()
        idleUntil { scan.get().isFinishing }
        assertEquals("ANLAGE-0815", shadowOf(scan.get()).resultIntent.getStringExtra("BarcodeResult"))
    }

    @Test
    fun gpsFixIsWrittenIntoAnswer() {
        Backend("edit44").use { b ->
            val app = getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // With GPS enabled, tapping the coordinates row asks for updates.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // leaving the editor before a fix ends its location updates
            val next = clickEdit(detail(createAssignment(b)))!!
            val leaving = Robolectric.buildActivity(EditChecklistActivity::class.java, next).setup().visible()
            leaving.get().expanded().tap(11, R.layout.text_answer_row, R.id.expandButton)
            // One update request is open after the tap, and destroying the editor removes it.
            assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size)
            leaving.pause().stop().destroy()
            assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
            val editor = start<EditChecklistActivity>(next).expanded()
            editor.tap(11, R.layout.text_answer_row, R.id.expandButton)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.1; longitude = 11.5; time = System.currentTimeMillis() })
            idleUntil { answers(11)[0] != "" }
            // The answer is latitude and longitude separated by a space.
            assertEquals("48.1 11.5", answers(11)[0])
        }
    }


    /**
     * Builds and stores a free-standing question with one FAAnswer per given string. When
     * deficiency is not given it defaults to -1.
     */
    private fun q(sort: Int, type: String, vararg answers: String, deficiency: Int = -1) = FAQuestion().apply {
        this.sortNumber = sort; this.type = type; this.deficiency = deficiency
        answers.forEach { a -> faAnswers.add(FAAnswer().apply { answer = a }) }
        createOrUpdate()
    }

    @Test
    fun deficiencyAndRequiredRulesPerType() {
        // The range is 15 to 26: 30 and 14.5 lie outside and count as deficient, while 20 lies
        // inside.
        val num = { v: String -> q(5, "number", v, deficiency = 1).apply { valueMin = 15f; valueMax = 26f; createOrUpdate() } }
        // Each pair is a question and whether isDeficiency must report it as deficient. The
        // message shows the type and the answers when a case fails.
        listOf(q(1, "yes_no", "0", deficiency = 2) to true, q(2, "yes_no", "1", deficiency = 2) to false,
            q(3, "ok_nok", "1", deficiency = 1) to true, q(4, "yes_no_not", "2", deficiency = 2) to false,
            num("30") to true, num("20") to false, num("14.5") to true,
            q(6, "multiplechoice", "", "0", "1", deficiency = 1024) to true, q(7, "multiplechoice", "", "1", "0", deficiency = 1024) to false,
            q(8, "singlechoice", "", "0", "0", "1", deficiency = 4) to true, q(9, "singlechoice", "", "1", "0", "0", deficiency = 4) to false,
            q(10, "textbox", "x", deficiency = 1) to true, q(11, "geocoordinates", "1 2", deficiency = 2) to false
        ).forEach { (question, deficient) ->
            assertEquals("${question.type} ${question.faAnswers.map { it.answer }}", deficient, EditChecklistHelper.isDeficiency(question.questionID))
        }
        // Each pair is a question and whether isRequiredQuestion must report it missing. An empty
        // yes_no answer is missing, and so is a multiplechoice answer with no option ticked. A
        // question hidden by a dependency never counts as missing.
        listOf(q(12, "yes_no", "") to true, q(13, "yes_no", "0") to false, q(14, "multiplechoice", "", "0", "0") to true,
            q(15, "multiplechoice", "", "0", "1") to false, q(16, "textbox", "").apply { isVisibleForDependency = false } to false
        ).forEach { (question, missing) ->
            question.isRequired = true
            question.createOrUpdate()
            assertEquals(question.sortNumber.toString(), missing, EditChecklistHelper.isRequiredQuestion(question.questionID))
        }
    }

    @Test
    fun dependenciesFoldAndOrAndNegative() {
        val repo = com.jalneto.firstaudit.ui.activities.editChecklist.data.EditChecklistRepository("x")
        // checkQuestionDependency is private, so it is called by reflection with all the questions
        // and a target question.
        val check = repo.javaClass.getDeclaredMethod("checkQuestionDependency",
            io.realm.RealmList::class.java, FAQuestion::class.java).apply { isAccessible = true }
        val a = q(1, "yes_no", "1")
        val b = q(2, "textbox", "rot")
        val c = q(3, "singlechoice", "", "0", "1")
        val all = io.realm.RealmList<FAQuestion>().apply { add(a); add(b); add(c) }
        // Each item names a question by sort number and gives either a value or per-option
        // answers. negative inverts the item's match, and connection joins the item to the next
        // one.
        fun item(sort: Int, value: String? = null, neg: Int = 0, conn: Int = 0, vararg ans: String) =
            FADependencyItem().apply {
                questionSortNumber = sort; this.value = value; negative = neg; connection = conn; answers.addAll(ans)
            }
        fun visible(conn: Int, vararg items: FADependencyItem): Boolean {
            // The target holds one dependency with the given items, and the return value says
            // whether the target is shown.
            val target = FAQuestion().apply {
                faDependencies.add(FADependency().apply {
                    connection = conn; dependencyItems.addAll(items)
                })
            }
            return check.invoke(repo, all, target) as Boolean
        }
        assertTrue(visible(0, item(1, "1")))
        assertTrue(!visible(0, item(1, "0")))
        // negative = 1 turns the failed match on "0" into visible.
        assertTrue(visible(0, item(1, "0", neg = 1)))
        // AND (connection 1) and OR (connection 0) between items, folded left to right
        assertTrue(!visible(0, item(1, "1", conn = 1), item(2, "blau")))
        // Item 1 fails, but connection 0 ORs it with item 2's match on "rot".
        assertTrue(visible(0, item(1, "0", conn = 0), item(2, "rot")))
        // choice answers: option 2 chosen, "-1" = any
        assertTrue(visible(0, item(3, null, 0, 0, "-1", "1")))
        // Here option 1 must be chosen, but question 3 has it as "0", so the result is false.
        assertTrue(!visible(0, item(3, null, 0, 0, "1", "-1")))
    }

}
