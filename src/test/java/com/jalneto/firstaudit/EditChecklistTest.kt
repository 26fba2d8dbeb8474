package com.jalneto.firstaudit

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.dpModel.getJsonData
import com.jalneto.firstaudit.ui.activities.AssignmentDetailViewActivity
import com.jalneto.firstaudit.ui.activities.StationViewActivity
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistActivity
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Issue 6: the assignment detail's Edit button and the checklist editor (jobs 37–55). */
@RunWith(RobolectricTestRunner::class)
class EditChecklistTest {

    // ---- shared setup -------------------------------------------------------------------------

    /** Logs in, creates an assignment of tour 101 by tapping its first station, returns its id. */
    private fun createAssignment(b: Backend): String {
        login(b)
        val sets = Robolectric.buildActivity(com.jalneto.firstaudit.ui.activities.DataSetViewActivity::class.java)
            .setup().visible().get()
        sets.findViewById<View>(R.id.chipFavorites).performClick()   // tour 101 is a favourite
        val list = sets.findViewById<RecyclerView>(R.id.DataSetList)
        layout(list)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        var open: Intent? = null
        idleUntil { open = shadowOf(sets).nextStartedActivity; open != null }
        assertEquals(getJsonData().tours.indexOfFirst { it.id == 101 }, open!!.getIntExtra("POSITION", -1))
        val stations = Robolectric.buildActivity(StationViewActivity::class.java, open).setup().visible().get()
        val rv = stations.findViewById<RecyclerView>(R.id.RecyclerViewStation)
        layout(rv)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { FAAssignment().queryAll().isNotEmpty() }
        return FAAssignment().queryAll().first().id
    }

    private fun detail(id: String) = Robolectric.buildActivity(AssignmentDetailViewActivity::class.java,
        Intent().putExtra("AssignmentID", id)).setup().get()

    /** The detail screen's Edit click; returns the intent it started (or null). */
    private fun clickEdit(detail: Activity): Intent? {
        drain(detail)
        detail.findViewById<View>(R.id.buttonEditAssignmentDetail).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(detail).nextStartedActivity
    }

    /** Full path: login → station → detail → Edit → the editor. */
    private fun openEditor(b: Backend): EditChecklistActivity {
        val id = createAssignment(b)
        val next = clickEdit(detail(id))!!
        assertEquals(EditChecklistActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(EditChecklistActivity::class.java, next).setup().visible().get().expanded()
    }

    /** With Kopfzeile_Einklappen the checklist opens with its header collapsed: open it. */
    private fun EditChecklistActivity.expanded() = apply {
        if (rows().none { it.sortNumber() == 2 }) tap(1, R.layout.question_description_row, R.id.collapseButton)
    }

    private val switched = mutableListOf<String>()

    /** The parsed configuration is cached across tests: switch the modules back. */
    /** The app's top-level `sharedPrefs` lazy keeps the first test's store: point it at this test's. */
    @org.junit.Before
    fun samePrefsStore() {
        val lazy = Class.forName("com.jalneto.firstaudit.AppKtKt").getDeclaredField("sharedPrefs\$delegate")
            .apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, App.sharedPrefs)
    }

    @org.junit.After
    fun switchModulesBack() = switched.forEach { module(it, false) }

    /** Started intents are kept application-wide: forget the ones before the next click. */
    private fun drain(a: Activity) {
        while (shadowOf(a).nextStartedActivity != null) Unit
        while (shadowOf(a).nextStartedActivityForResult != null) Unit
    }

    private fun layout(rv: RecyclerView) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 40000)
    }

    private fun EditChecklistActivity.rv() = findViewById<RecyclerView>(R.id.recyclerViewCheckList)

    @Suppress("UNCHECKED_CAST")
    private fun EditChecklistActivity.rows(): List<ViewType<*>> {
        val adapter = rv().adapter!!
        val f = adapter.javaClass.getDeclaredField("questionComponentsList").apply { isAccessible = true }
        return f.get(adapter) as List<ViewType<*>>
    }

    /** The view of the first row of [question]'s sort number whose layout is [layoutId]. */
    private fun EditChecklistActivity.row(sort: Int, layoutId: Int, nth: Int = 0): View {
        val index = rows().withIndex().filter { it.value.sortNumber() == sort && it.value.layoutId() == layoutId }[nth].index
        layout(rv())
        return rv().findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** The revisor row (or, with [type], the deficiency-type row) of [sort]. */
    private fun EditChecklistActivity.revisor(sort: Int, type: Boolean, viewId: Int) {
        val nth = rows().filter { it.sortNumber() == sort && it.layoutId() == R.layout.question_revisor_raw }
            .indexOfFirst { (it.data() as com.jalneto.firstaudit.domain.model.MVRevisor).isDeficiencyType == type }
        tap(sort, R.layout.question_revisor_raw, viewId, nth)
    }

    private fun EditChecklistActivity.tap(sort: Int, layoutId: Int, viewId: Int, nth: Int = 0) {
        row(sort, layoutId, nth).findViewById<View>(viewId).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun question(sort: Int): FAQuestion =
        FAAssignment().queryAll().first().faChecklist!!.faQuestions.first { it.sortNumber == sort }

    private fun answers(sort: Int) = question(sort).faAnswers.map { it.answer }

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    // ---- job 37 -------------------------------------------------------------------------------

    @Test
    fun editOpensFromDetailWithTimeStampAndIsBlockedWhenSentOrSigned() {
        Backend("edit37").use { b ->
            val id = createAssignment(b)
            val next = clickEdit(detail(id))!!
            assertEquals(EditChecklistActivity::class.java.name, next.component!!.className)
            assertEquals(id, next.getStringExtra("assignmentId"))
            val stamped = FAAssignment().queryFirst { equalTo("id", id) }!!
            assertTrue(stamped.timeStamp > 0)

            stamped.isSigned = true
            stamped.createOrUpdate()
            assertNull(clickEdit(detail(id)))
            assertTrue(latestDialog()!!.isShowing)

            stamped.isSigned = false
            stamped.state = "verschickt"
            stamped.createOrUpdate()
            ShadowAlertDialog.reset()
            assertNull(clickEdit(detail(id)))
            assertNotNull(latestDialog())

            stamped.state = "inbearbeitung"
            stamped.type = 1
            stamped.isCheckedOut = false
            stamped.createOrUpdate()
            ShadowAlertDialog.reset()
            assertNull(clickEdit(detail(id)))
            assertNotNull(latestDialog())
        }
    }

    // ---- job 39 -------------------------------------------------------------------------------

    @Test
    fun tapAnswersAreStoredAndToggled() {
        Backend("edit39").use { b ->
            val editor = openEditor(b)
            assertEquals("inbearbeitung", FAAssignment().queryAll().first().state)
            val yn = R.layout.yes_no_not_relevant_row
            editor.tap(2, yn, R.id.jaCheckBox)
            assertEquals("1", answers(2)[0])
            editor.tap(2, yn, R.id.jaCheckBox)
            assertEquals("", answers(2)[0])
            editor.tap(5, yn, R.id.noCheckBox)
            assertEquals("0", answers(5)[0])
            editor.tap(6, yn, R.id.notRelevantCheckBox)
            assertEquals("2", answers(6)[0])

            val choice = R.layout.question_multiple_singel_answer_row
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
            assertTrue(editor.rows().none { it.sortNumber() == 3 })
            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.noCheckBox)
            assertTrue(editor.rows().any { it.sortNumber() == 3 && it.layoutId() == text })
            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.jaCheckBox)
            assertTrue(editor.rows().none { it.sortNumber() == 3 })
            assertEquals(false, question(3).isVisibleForDependency)
        }
    }

    @Test
    fun deficientAnswerBringsRevisorRowsAndRevisorIsChosen() {
        Backend("edit39def").use { b ->
            val editor = openEditor(b)
            val rev = R.layout.question_revisor_raw
            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.noCheckBox)
            assertEquals(2, editor.rows().count { it.sortNumber() == 2 && it.layoutId() == rev })
            // job 51: revisor, end date and deficiency type through the snackbar pickers
            editor.revisor(2, false, R.id.textViewRevisorName)
            val bar = editor.presenter.questionSnackBar!!.view
            bar.findViewById<android.widget.NumberPicker>(R.id.snackBarNumberPicker).value = 1
            bar.findViewById<View>(R.id.buttonQuestionFinish).performClick()
            assertEquals("auditor2", question(2).faAnswers[0]!!.revisor!!.username)
            editor.revisor(2, false, R.id.textViewRevisorEndDatum)
            val date = editor.presenter.questionSnackBar!!.view
            date.findViewById<View>(R.id.buttonQuestionFinish).performClick()
            assertNotNull(question(2).faAnswers[0]!!.revisorEndDate)
            editor.revisor(2, true, R.id.textViewRevisorName)
            val type = editor.presenter.questionSnackBar!!.view
            type.findViewById<android.widget.NumberPicker>(R.id.snackBarNumberPicker).value = 2
            type.findViewById<View>(R.id.buttonQuestionFinish).performClick()
            assertEquals("Ordnung", question(2).deficiencyType)

            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.jaCheckBox)
            assertEquals(0, editor.rows().count { it.sortNumber() == 2 && it.layoutId() == rev })
            assertNull(question(2).faAnswers[0]!!.revisor)
        }
    }

    /** Opens the expanded text for [view], types [text], goes back and hands the result over. */
    private fun EditChecklistActivity.expand(view: View, text: String) {
        view.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val intent = shadowOf(this).nextStartedActivityForResult
        val expand = Robolectric.buildActivity(com.jalneto.firstaudit.ui.activities.ExpandTextActivity::class.java,
            intent.intent).setup().get()
        expand.findViewById<android.widget.EditText>(R.id.editTextExpandEditText).setText(text)
        expand.findViewById<View>(R.id.backButton).performClick()
        val se = shadowOf(expand)
        assertTrue(expand.isFinishing)
        shadowOf(this).receiveResult(intent.intent, se.resultCode, se.resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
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
            assertEquals(View.VISIBLE, editor.row(2, util).findViewById<View>(R.id.commentaryStatusView).visibility)
        }
    }

    @Test
    fun pickersSetDateTimeAndDropdownsAndClearAnswer() {
        Backend("edit45").use { b ->
            val editor = openEditor(b)
            val text = R.layout.text_answer_row
            editor.tap(12, text, R.id.answerTextView)
            val picker = editor.presenter.questionSnackBar!!.view
            picker.findViewById<com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker>(R.id.dateTimePickerSign)
                .selectDate(java.util.Calendar.getInstance().apply { set(2024, 2, 5, 14, 30) })
            picker.findViewById<View>(R.id.buttonQuestionFinish).performClick()
            assertEquals("05.03.2024 14:30", answers(12)[0])

            editor.tap(13, text, R.id.answerTextView)
            val drop = editor.presenter.questionSnackBar!!.view
            drop.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchViewSnackBar).setQuery("log", false)
            drop.findViewById<View>(R.id.buttonQuestionFinish).performClick()
            assertEquals("Logistik", answers(13)[0])

            editor.tap(14, text, R.id.answerTextView)
            val basic = editor.presenter.questionSnackBar!!.view
            basic.findViewById<android.widget.NumberPicker>(R.id.snackBarNumberPicker).value = 2
            basic.findViewById<View>(R.id.buttonQuestionFinish).performClick()
            assertEquals(listOf("quartalsweise", "0", "1", "0"), answers(14))

            // job 47: clear an answer (the QR row's clear icon, after a confirmation)
            editor.presenter.questionChange(com.jalneto.firstaudit.dpModel.ChangeComponent(
                question(10).questionID, question(10).faAnswers[0]!!.answerId, 0, "ABC-1"))
            editor.tap(10, text, R.id.expandButton)
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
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
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val msg = shadowOf(latestDialog()!!).message.toString()
            assertTrue(msg, msg.contains("Sind die Fluchtwege frei?"))
            val desc = editor.rows().first { it.sortNumber() == 2 && it.layoutId() == R.layout.question_description_row }
            assertTrue((desc.data() as com.jalneto.firstaudit.domain.model.MVQuestionDescription).isRequired)

            editor.tap(2, R.layout.yes_no_not_relevant_row, R.id.jaCheckBox)
            editor.tap(8, R.layout.question_multiple_singel_answer_row, R.id.checkBoxAntwort, 0) // unticked "Helm" is a deficiency
            drain(editor)
            finish.performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(com.jalneto.firstaudit.ui.activities.FinishChecklistViewActivity::class.java.name,
                shadowOf(editor).nextStartedActivity.component!!.className)
        }
    }

    /** Switches a module of the stored configuration the way the app stores it. */
    private fun module(name: String, on: Boolean) {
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
            assertEquals(com.jalneto.firstaudit.ui.activities.GlobalSignatureActivity::class.java.name, next.component!!.className)
            val sign = Robolectric.buildActivity(com.jalneto.firstaudit.ui.activities.GlobalSignatureActivity::class.java, next)
                .setup().visible().get()
            val pad = sign.findViewById<com.github.gcacace.signaturepad.views.SignaturePad>(R.id.signaturePadGlobal)
            val t = android.os.SystemClock.uptimeMillis()
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 80f, 60f, 0))
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 90, android.view.MotionEvent.ACTION_UP, 120f, 90f, 0))
            sign.findViewById<View>(R.id.buttonNextCheckListGlobal).performClick()
            val editIntent = shadowOf(sign).nextStartedActivity
            assertEquals(EditChecklistActivity::class.java.name, editIntent.component!!.className)
            val editor = Robolectric.buildActivity(EditChecklistActivity::class.java, editIntent).setup().visible().get().expanded()
            editor.tap(5, R.layout.yes_no_not_relevant_row, R.id.jaCheckBox)
            assertEquals("1", answers(5)[0])
            assertTrue(java.io.File(question(5).globalSignature).exists())
            assertEquals("", question(6).globalSignature)
        }
    }

    @Test
    fun attachmentIsDownloadedAndOpened() {
        Backend("edit48").use { b ->
            val editor = openEditor(b)
            editor.tap(2, R.layout.question_utilities_row, R.id.infoUtilityButton)
            var view: Intent? = null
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
            assertEquals(false, question(2).isVisible)
            editor.tap(1, R.layout.question_description_row, R.id.collapseButton)
            assertTrue(editor.rows().any { it.sortNumber() == 15 })

            // job 53: long press shows the translation
            editor.row(1, R.layout.question_description_row).performLongClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals("General", shadowOf(latestDialog()!!).message.toString())
        }
    }

    @Test
    fun previousChecklistDataOpensWithBearerToken() {
        Backend("edit54").use { b ->
            val editor = openEditor(b)
            drain(editor)
            editor.findViewById<View>(R.id.buttonShowDataFromBackend).performClick()
            val next = shadowOf(editor).nextStartedActivity
            assertEquals(next.toString() + next.extras?.keySet()?.map { it + "=" + next.extras?.get(it) },
                com.jalneto.firstaudit.ui.activities.ShowDataFromBackendActivity::class.java.name, next.component!!.className)
            val show = Robolectric.buildActivity(com.jalneto.firstaudit.ui.activities.ShowDataFromBackendActivity::class.java, next)
                .setup().get()
            val web = shadowOf(show.findViewById<android.webkit.WebView>(R.id.showDataWebView))
            assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith("${b.url}/web/v2/appconnect/customvalues/"))
            assertEquals("Bearer " + sharedPrefs.getValue(sharedPrefs.keyAuthToken, ""),
                web.lastAdditionalHttpHeaders["Authorization"])
        }
    }

    @Test
    fun adHocQuestionIsAddedAndDeleted() {
        Backend("edit49").use { b ->
            val id = createAssignment(b)
            module("Begehungsfragen", true)
            val editor = Robolectric.buildActivity(EditChecklistActivity::class.java, clickEdit(detail(id))).setup().visible().get().expanded()
            val count = question(15).let { FAAssignment().queryAll().first().faChecklist!!.faQuestions.size }
            editor.tap(-1, R.layout.begehungs_fragen_button_layout, R.id.buttonBegehungsFragen)
            val questions = FAAssignment().queryAll().first().faChecklist!!.faQuestions
            assertTrue(questions.size > count)
            val added = questions.last()!!
            assertTrue(added.isNewAdded)
            assertTrue(editor.rows().any { it.questionID() == added.questionID })

            editor.tap(added.sortNumber, R.layout.question_utilities_row, R.id.deleteUtilityButton)
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertTrue(editor.rows().none { it.questionID() == added.questionID })
            assertTrue(FAQuestion().queryFirst { equalTo("questionID", added.questionID) } == null)
        }
    }

    private fun pngStream(): java.io.InputStream {
        val out = java.io.ByteArrayOutputStream()
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        return java.io.ByteArrayInputStream(out.toByteArray())
    }

    @Test
    fun photosFromCameraAndGalleryAreAnnotatedAndDeleted() {
        Backend("edit41").use { b ->
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE),
                android.content.pm.ResolveInfo().apply {
                    activityInfo = android.content.pm.ActivityInfo().apply { packageName = "cam"; name = "cam.Camera" }
                })
            val editor = openEditor(b)
            drain(editor)
            editor.tap(2, R.layout.question_utilities_row, R.id.cameraUtilityButtonLayout)
            val open = shadowOf(editor).nextStartedActivityForResult.intent
            val photos = Robolectric.buildActivity(com.jalneto.firstaudit.ui.activities.PhotoListViewActivity::class.java, open)
                .setup().visible().get()

            photos.findViewById<View>(R.id.buttonTakePhotoCamera).performClick()
            var camera: Intent? = null
            idleUntil { camera = shadowOf(photos).nextStartedActivityForResult?.intent; camera != null }
            val out = camera!!.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
            shadowOf(app.contentResolver).registerInputStream(out, pngStream())
            shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null)

            photos.findViewById<View>(R.id.buttonTakePhotoGallery).performClick()
            var gallery: Intent? = null
            idleUntil { gallery = shadowOf(photos).nextStartedActivityForResult?.intent; gallery != null }
            val picked = android.net.Uri.parse("content://media/external/images/media/77")
            shadowOf(app.contentResolver).registerInputStream(picked, pngStream())
            shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picked))
            assertEquals(2, question(2).faAnswers[0]!!.faImage.size)

            // job 42: annotate the first photo with the blue pen, then delete the second
            val list = photos.findViewById<RecyclerView>(R.id.photoList)
            layout(list)
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.news_image_landscape).performClick()
            val detailIntent = shadowOf(photos).nextStartedActivity
            val image = question(2).faAnswers[0]!!.faImage[0]!!
            java.io.File(image.path!!).setLastModified(0)
            val draw = Robolectric.buildActivity(com.jalneto.firstaudit.ui.activities.PhotoDetailViewActivity::class.java, detailIntent)
                .setup().visible().get()
            draw.onWindowFocusChanged(true)
            draw.window.decorView.apply {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 1920)
            }
            draw.findViewById<View>(R.id.buttonPenBlue).performClick()
            val pad = draw.findViewById<View>(R.id.imageEditorPad)
            val t = android.os.SystemClock.uptimeMillis()
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 2f, 2f, 0))
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 30f, 20f, 0))
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 90, android.view.MotionEvent.ACTION_UP, 35f, 25f, 0))
            draw.findViewById<View>(R.id.buttonSaveImage).performClick()
            idleUntil { draw.isFinishing }
            assertTrue(java.io.File(image.path!!).lastModified() > 0)   // the drawn-on photo was written back

            list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.buttonDeletePhoto).performClick()
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(1, question(2).faAnswers[0]!!.faImage.size)

            photos.findViewById<View>(R.id.buttonBackImageEditor).performClick()
            shadowOf(editor).receiveResult(open, shadowOf(photos).resultCode, shadowOf(photos).resultIntent)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals("1", editor.row(2, R.layout.question_utilities_row)
                .findViewById<TextView>(R.id.imageCountTextView).text.toString())
        }
    }

    @Test
    fun qrCodeIsScannedIntoAnswer() {
        Backend("edit43").use { b ->
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val matrix = com.google.zxing.qrcode.QRCodeWriter().encode("ANLAGE-4711", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200)
            val bmp = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888)
            for (x in 0 until 200) for (y in 0 until 200) bmp.setPixel(x, y, if (matrix[x, y]) -0x1000000 else -1)
            val png = java.io.File(app.cacheDir, "qr.png")
            png.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("cameraSourceImage", png.absolutePath).commit()

            val editor = openEditor(b)
            drain(editor)
            editor.tap(10, R.layout.text_answer_row, R.id.answerTextView)
            var scan: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            idleUntil { scan = shadowOf(editor).nextStartedActivityForResult; scan != null }
            val scanner = Robolectric.buildActivity(com.jalneto.firstaudit.ui.activities.BarcodeScannerActivity::class.java,
                scan!!.intent).setup().visible().get()
            val holder = shadowOf(scanner.findViewById<android.view.SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
            idleUntil { scanner.isFinishing }
            shadowOf(editor).receiveResult(scan!!.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals("ANLAGE-4711", answers(10)[0])
        }
    }

    @Test
    fun gpsFixIsWrittenIntoAnswer() {
        Backend("edit44").use { b ->
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
            val lm = app.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
            shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
            val editor = openEditor(b)
            editor.tap(11, R.layout.text_answer_row, R.id.expandButton)
            shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                latitude = 48.1; longitude = 11.5; time = System.currentTimeMillis() })
            idleUntil { answers(11)[0] != "" }
            assertEquals("48.1 11.5", answers(11)[0])
        }
    }

    // ---- the rules the editor rests on --------------------------------------------------------

    private fun q(sort: Int, type: String, vararg answers: String, deficiency: Int = -1) = FAQuestion().apply {
        this.sortNumber = sort; this.type = type; this.deficiency = deficiency
        answers.forEach { a -> faAnswers.add(com.jalneto.firstaudit.dpModel.FAAnswer().apply { answer = a }) }
        createOrUpdate()
    }

    @Test
    fun deficiencyAndRequiredRulesPerType() {
        val h = com.jalneto.firstaudit.helper.EditChecklistHelper
        assertTrue(h.isDeficiency(q(1, "yes_no", "0", deficiency = 2).questionID))
        assertTrue(!h.isDeficiency(q(2, "yes_no", "1", deficiency = 2).questionID))
        assertTrue(h.isDeficiency(q(3, "ok_nok", "1", deficiency = 1).questionID))
        assertTrue(!h.isDeficiency(q(4, "yes_no_not", "2", deficiency = 2).questionID))
        val num = { v: String -> q(5, "number", v, deficiency = 1).apply { valueMin = 15f; valueMax = 26f; createOrUpdate() } }
        assertTrue(h.isDeficiency(num("30").questionID))
        assertTrue(!h.isDeficiency(num("20").questionID))
        assertTrue(h.isDeficiency(num("14.5").questionID))
        assertTrue(h.isDeficiency(q(6, "multiplechoice", "", "0", "1", deficiency = 1024).questionID))
        assertTrue(!h.isDeficiency(q(7, "multiplechoice", "", "1", "0", deficiency = 1024).questionID))
        assertTrue(h.isDeficiency(q(8, "singlechoice", "", "0", "0", "1", deficiency = 4).questionID))
        assertTrue(!h.isDeficiency(q(9, "singlechoice", "", "1", "0", "0", deficiency = 4).questionID))
        assertTrue(h.isDeficiency(q(10, "textbox", "x", deficiency = 1).questionID))
        assertTrue(!h.isDeficiency(q(11, "geocoordinates", "1 2", deficiency = 2).questionID))

        val req = { question: FAQuestion -> question.apply { isRequired = true; createOrUpdate() }.questionID }
        assertTrue(h.isRequiredQuestion(req(q(12, "yes_no", ""))))
        assertTrue(!h.isRequiredQuestion(req(q(13, "yes_no", "0"))))
        assertTrue(h.isRequiredQuestion(req(q(14, "multiplechoice", "", "0", "0"))))
        assertTrue(!h.isRequiredQuestion(req(q(15, "multiplechoice", "", "0", "1"))))
        assertTrue(!h.isRequiredQuestion(req(q(16, "textbox", "").apply { isVisibleForDependency = false })))
    }

    @Test
    fun dependenciesFoldAndOrAndNegative() {
        val repo = com.jalneto.firstaudit.ui.activities.editChecklist.data.EditChecklistRepository("x")
        val check = repo.javaClass.getDeclaredMethod("checkQuestionDependency",
            io.realm.RealmList::class.java, FAQuestion::class.java).apply { isAccessible = true }
        val a = q(1, "yes_no", "1")
        val b = q(2, "textbox", "rot")
        val c = q(3, "singlechoice", "", "0", "1")
        val all = io.realm.RealmList<FAQuestion>().apply { add(a); add(b); add(c) }
        fun item(sort: Int, value: String? = null, neg: Int = 0, conn: Int = 0, vararg ans: String) =
            com.jalneto.firstaudit.dpModel.FADependencyItem().apply {
                questionSortNumber = sort; this.value = value; negative = neg; connection = conn; answers.addAll(ans)
            }
        fun visible(conn: Int, vararg items: com.jalneto.firstaudit.dpModel.FADependencyItem): Boolean {
            val target = FAQuestion().apply {
                faDependencies.add(com.jalneto.firstaudit.dpModel.FADependency().apply {
                    connection = conn; dependencyItems.addAll(items)
                })
            }
            return check.invoke(repo, all, target) as Boolean
        }
        assertTrue(visible(0, item(1, "1")))
        assertTrue(!visible(0, item(1, "0")))
        assertTrue(visible(0, item(1, "0", neg = 1)))
        // AND (connection 1) and OR (connection 0) between items, folded left to right
        assertTrue(!visible(0, item(1, "1", conn = 1), item(2, "blau")))
        assertTrue(visible(0, item(1, "0", conn = 0), item(2, "rot")))
        // choice answers: option 2 chosen, "-1" = any
        assertTrue(visible(0, item(3, null, 0, 0, "-1", "1")))
        assertTrue(!visible(0, item(3, null, 0, 0, "1", "-1")))
    }

}
