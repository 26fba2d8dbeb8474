/*
 * Tests the end of an assignment against a Backend: finalizing with defects and signatures,
 * undoing that, sending with uploaded or inline images, collaborative check-in and check-out, the
 * collaborative error texts, and the PDF report offered by mail. newAssignment and coAssignment
 * create an assignment through the real screens, then edit writes field changes straight to the
 * database. click clears the app-wide list of started activities and notes the latest dialog, so
 * started and nextDialog see only what that click caused. sign walks the signature screens in a
 * loop until none is started.
 */
package com.jalneto.firstaudit

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.domain.model.TodoModelView
import com.jalneto.firstaudit.domain.model.TodoPeriod
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.extensions.imageFile
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.ui.activities.AssignmentDetailViewActivity
import com.jalneto.firstaudit.ui.activities.CheckOutCallback
import com.jalneto.firstaudit.ui.activities.CollaborativeStationsActivity
import com.jalneto.firstaudit.ui.activities.ContactSignatureActivity
import com.jalneto.firstaudit.ui.activities.PDFPreviewViewActivity
import com.jalneto.firstaudit.ui.activities.StationViewActivity
import com.jalneto.firstaudit.ui.activities.UserSignatureActivity
import com.jalneto.firstaudit.utility.DebouncingOnClickListener
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Issue 7: finalize, sign, send, collaborative sync, PDF and e-mail (jobs 56–64). */
@RunWith(RobolectricTestRunner::class)
class SendTest {

    /**
     * Read on each access, so each test uses its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun debounceReady() {
        DebouncingOnClickListener.enabled = true // a static the looper reset of the last test can leave off
    }

    // ---- setup shared by the tests ------------------------------------------------------------

    /**
     * Login; the assignment is then made from tour 101's to-do: StationViewActivity with the
     * to-do, tap on the first station (checkout), as TodoActivity starts it.
     */
    private fun newAssignment(b: Backend): String {
        login(b)
        val todo = TodoModelView("todo-101", 101, null, "auditor1", TodoPeriod.DAILY, "Begehung", "", "07:30",
            Calendar.getInstance(), TodoState.NEW, false)
        // visible() attaches the views, so the RecyclerView lays out rows that tapRow can find.
        val stations = Robolectric.buildActivity(StationViewActivity::class.java,
            Intent(app, StationViewActivity::class.java).putExtra("todo", todo)).setup().visible().get()
        tapRow(stations.findViewById(R.id.RecyclerViewStation), 0)
        // The assignment appears after the tap has been handled. queryFirst assumes it is the only
        // one stored.
        idleUntil { FAAssignment().queryFirst() != null }
        val id = FAAssignment().queryFirst()!!.id
        // What the editor leaves behind: q2 answered "1", so q3 (shown for q2 = "0") is hidden;
        // q8 "Helm" ticked (unticked it is a defect that needs a revisor).
        edit(id) { a ->
            a.state = "inbearbeitung"
            // A start 90 seconds back: signing later yields a duration of at least 90 and resets
            // timeStamp to 0, as the first test checks.
            a.timeStamp = System.currentTimeMillis() - 90_000
            // faAnswers[0] holds q2's answer and faAnswers[1] the Helm box of q8; !! throws if
            // those slots are empty.
            a.faChecklist!!.faQuestions.first { it.sortNumber == 2 }.faAnswers[0]!!.answer = "1"
            a.faChecklist!!.faQuestions.first { it.sortNumber == 8 }.faAnswers[1]!!.answer = "1"
            a.faChecklist!!.faQuestions.first { it.sortNumber == 3 }.isVisibleForDependency = false
        }
        return id
    }

    /** Login, tour 400 in CollaborativeStationsActivity, check-out of station 2; q2 answered "1". */
    private fun coAssignment(b: Backend): String {
        login(b)
        // Tour 400 is passed as tourId. Row 1 is the second station, which the server stores as
        // 400/2.
        val stations = Robolectric.buildActivity(CollaborativeStationsActivity::class.java,
            Intent(app, CollaborativeStationsActivity::class.java).putExtra("tourId", 400)).setup().visible().get()
        tapRow(stations.findViewById(R.id.RecyclerViewCollaborativeStation), 1)
        // Waits for the check-out to complete, not merely for a stored assignment.
        idleUntil { FAAssignment().queryFirst()?.isCheckedOut == true }
        val id = FAAssignment().queryFirst()!!.id
        edit(id) { a ->
            a.faChecklist!!.faQuestions.first { it.sortNumber == 2 }.faAnswers[0]!!.answer = "1"
            a.faChecklist!!.faQuestions.first { it.sortNumber == 3 }.isVisibleForDependency = false
        }
        return id
    }

    private fun tapRow(list: RecyclerView, index: Int) {
        // A view holder exists only after layout, so the test waits for it before clicking.
        idleUntil { list.findViewHolderForAdapterPosition(index) != null }
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    /**
     * Looks the assignment up by id; !! throws when none is stored.
     */
    private fun assignment(id: String) = FAAssignment().queryFirst { equalTo("id", id) }!!
    /**
     * The to-do whose assignment list holds this id.
     */
    private fun todo(id: String) = FATodo().queryFirst { equalTo("todoAssignments.id", id) }!!
    /**
     * Loads a fresh copy, applies change and writes it back with createOrUpdate, so each edit
     * starts from what is stored now.
     */
    private fun edit(id: String, change: (FAAssignment) -> Unit) = assignment(id).also(change).createOrUpdate()

    /** A photo of question [sort] as PhotoListViewActivity stores it. */
    private fun addPhoto(id: String, sort: Int): String {
        // The id embeds the current time in milliseconds and also names the file.
        val imageId = "auditor1-${System.currentTimeMillis()}-photo"
        val file = imageFile(id, "$imageId.jpg")
        // Writes a small solid JPEG, 64 by 48 pixels, so uploads carry real bytes.
        FileOutputStream(file).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Attached to answer 0 of that question as not uploaded and editable.
        edit(id) { a ->
            a.faChecklist!!.faQuestions.first { it.sortNumber == sort }.faAnswers[0]!!.faImage.add(
                FAImage().apply { this.imageId = imageId; path = file.absolutePath; isUploaded = false; isEditable = true })
        }
        return imageId
    }

    private fun openDetail(id: String): AssignmentDetailViewActivity = Robolectric.buildActivity(AssignmentDetailViewActivity::class.java,
        Intent(app, AssignmentDetailViewActivity::class.java).putExtra("AssignmentID", id)).setup().visible().get()

    /** Clicks a view; what was started before no longer counts (the started list is app-wide). */
    private fun click(activity: Activity, id: Int) {
        // Robolectric keeps started activities for the whole application; clearing them first
        // means started() sees only this click's result.
        shadowOf(app).clearNextStartedActivities()
        // Noting the latest dialog lets nextDialog skip any dialog shown before this click.
        seenDialog = ShadowAlertDialog.getLatestAlertDialog()
        activity.findViewById<View>(id).performClick()
        idleUntil { true }
    }

    private fun started(from: Activity): Activity? {
        // Pops the next intent started from this activity, or returns null when nothing was
        // started.
        val intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().visible().get()
    }

    /** A stroke across the pad, as a finger draws it. */
    private fun draw(pad: SignaturePad) {
        // One time base for all events, with moves 20 ms apart. Point i sits at x = 20 + 15i, y =
        // 20 + 6i·(i mod 3): i = 2 gives (50, 44) and i = 3 gives (65, 20), so the stroke zigzags.
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        for (i in 1..8) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20f + i * 15, 20f + i * (i % 3) * 6, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 150f, 40f, 0))
    }

    /**
     * Detail "Finalize" → day of service 04.03.2025 10:15 with defects → the signature screens the
     * settings ask for. Returns the screen the app shows at the end (the detail, or the finish
     * screen when it closes itself).
     */
    private fun sign(detail: Activity, contact: String = "Herr Maier"): Activity {
        // Finalize must start a finish screen. If it does not, the dialog shown instead goes into
        // the error message.
        click(detail, R.id.buttonSign)
        var screen = started(detail) ?: throw AssertionError("no finish screen: " + dialogText())
        // Marks that defects exist, then sets the day of service; Calendar months count from zero.
        click(screen, R.id.textViewMangelVorhanden)
        screen.findViewById<SingleDateAndTimePicker>(R.id.dateTimePickerSign).selectDate(Calendar.getInstance().apply { set(2025, 2, 4, 10, 15) })
        // Next leads to whichever signature screens the settings ask for.
        click(screen, R.id.buttonNextSignature)
        // Each pass follows one started screen. A user signature screen is drawn on and saved; a
        // contact screen gets the name, a drawing and a save; any other screen is returned. A
        // screen that starts nothing is the end screen.
        while (true) {
            val next = started(screen) ?: return screen
            when (next) {
                is UserSignatureActivity -> {
                    draw(next.findViewById(R.id.signaturePadUser))
                    click(next, R.id.buttonSaveUserSignature)
                }
                is ContactSignatureActivity -> {
                    next.findViewById<EditText>(R.id.editTxtSignContact).setText(contact)
                    draw(next.findViewById(R.id.signaturePadContact))
                    click(next, R.id.buttonSaveContactSignature)
                }
                else -> return next
            }
            screen = next
        }
    }

    /** The last dialog seen before the latest click; only a dialog shown after it counts. */
    private var seenDialog: android.app.AlertDialog? = null

    private fun nextDialog(): android.app.AlertDialog {
        // Only a showing dialog other than seenDialog counts. The result becomes seenDialog, so
        // two calls in a row return two different dialogs.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== seenDialog && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog().also { seenDialog = it }
    }

    /**
     * Message of the next dialog; reading it also moves seenDialog on.
     */
    private fun dialogText() = shadowOf(nextDialog()).message.toString()

    private fun confirmDialog() {
        // Presses Positive on the next dialog, not on one already seen.
        nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
    }

    /**
     * Day.month.year hour:minute in the German locale, the form the sent JSON is compared with; !!
     * needs a day of service.
     */
    private fun date(a: FAAssignment) = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(a.dayOfService!!)
    /**
     * The questions array as a list of objects.
     */
    private fun questions(doc: JSONObject) = doc.getJSONArray("questions").let { q -> (0 until q.length()).map { q.getJSONObject(it) } }

    // ---- jobs ---------------------------------------------------------------------------------

    /** Jobs 56–59: finalize, day of service and defects, auditor and contact signatures; then 56 unsign. */
    @Test
    fun finalizeAndSignThenRemoveSignatures() {
        Backend("sign").use { b ->
            val id = newAssignment(b)
            // A required question left open: the list of what is missing, no finish screen.
            edit(id) { it.faChecklist!!.faQuestions.first { q -> q.sortNumber == 2 }.faAnswers[0]!!.answer = "" }
            val first = openDetail(id)
            click(first, R.id.buttonSign)
            // The missing-items dialog names the open question by its display text, and no finish
            // screen starts.
            assertTrue(dialogText().contains("1. Sind die Fluchtwege frei?"))
            assertNull(shadowOf(first).nextStartedActivity)
            edit(id) { it.faChecklist!!.faQuestions.first { q -> q.sortNumber == 2 }.faAnswers[0]!!.answer = "1" }

            // With q2 answered again, sign runs through both signature screens and returns to the
            // detail.
            val back = sign(openDetail(id))
            assertTrue(back is AssignmentDetailViewActivity)
            val a = assignment(id)
            assertTrue(a.isSigned!!)
            assertEquals(true, a.mangel)
            assertEquals("04.03.2025 10:15", date(a))
            // Both signatures are stored as non-empty PNG files.
            assertTrue(File(a.signature1!!).run { name == "userSignature.png" && length() > 0 })
            assertTrue(File(a.signature2!!).run { name == "contactSignature.png" && length() > 0 })
            assertEquals("Herr Maier", a.contact_name)
            // The contact name also lands in the Ansprechpartner slug.
            assertEquals("Herr Maier", a.faSlugs.first { it.slug == "Ansprechpartner" }.name)
            assertTrue("duration ${a.duration}", a.duration >= 90)
            assertEquals(0L, a.timeStamp)
            assertEquals(TodoState.SIGNED.state, todo(id).state)

            // Finalize on a signed checklist asks first; yes removes the signatures.
            click(back, R.id.buttonSign)
            // Yes clears the signatures, deletes both files and the day of service, and the to-do
            // goes back to EDIT.
            confirmDialog()
            val u = assignment(id)
            assertFalse(u.isSigned!!)
            assertEquals("", u.signature1)
            assertFalse(File(a.signature1!!).exists() || File(a.signature2!!).exists())
            assertNull(u.dayOfService)
            assertEquals(TodoState.EDIT.state, todo(id).state)
        }
    }

    /** Jobs 57–58: the settings iMySelf/responsible choose the signature steps. */
    @Test
    fun signatureStepsFollowSettings() {
        Backend("steps").use { b ->
            val id = newAssignment(b)
            val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
            // Own signature only: sign returns to the detail with signature1 set and signature2
            // empty.
            prefs.edit().putBoolean("iMySelf", true).putBoolean("responsible", false).commit()
            assertTrue(sign(openDetail(id)) is AssignmentDetailViewActivity)
            assignment(id).let { assertTrue(it.isSigned!! && File(it.signature1!!).exists() && it.signature2 == "") }

            // Undoes the signing before the next run.
            click(openDetail(id), R.id.buttonSign)
            confirmDialog()
            // Neither signature: the finish screen shows the finish label and closes itself, and
            // the assignment is still signed with defects.
            prefs.edit().putBoolean("iMySelf", false).commit()
            val finish = sign(openDetail(id))
            assertEquals(app.getString(R.string.finalize_button_finish), finish.findViewById<Button>(R.id.buttonNextSignature).text)
            assertTrue(finish.isFinishing)
            assignment(id).let { assertTrue(it.isSigned!! && it.signature1 == "" && it.mangel == true) }
            assertEquals(TodoState.SIGNED.state, todo(id).state)
        }
    }

    /** Job 60 with image upload: parseToAuditor without images, imagetoquestion, uploadCompleted. */
    @Test
    fun sendSignedChecklistWithImageUpload() {
        Backend("send").use { b ->
            val id = newAssignment(b)
            // A photo on q2, which this path sends separately from the checklist.
            val imageId = addPhoto(id, 2)
            val detail = sign(openDetail(id))
            // Send succeeds once the state turns to verschickt.
            click(detail, R.id.buttonSend)
            idleUntil { assignment(id).state == "verschickt" }

            val sent = JSONObject(File(b.store, "assignments/$id.json").readText())
            // The checklist is posted as not completed and without inline images; completion is
            // set on the server afterwards, as state.json shows.
            assertFalse(sent.getBoolean("isCompleted"))
            assertEquals("04.03.2025 10:15", sent.getString("tagDerLeistung"))
            assertTrue(sent.getBoolean("maengel") && sent.getString("firstSignedImageString").isNotEmpty())
            val qs = questions(sent)
            // The hidden q3 is left out of the payload.
            assertFalse("hidden q3 is left out", qs.any { it.getInt("sortnumber") == 3 })
            assertTrue(qs.none { it.has("answerImageStrings") })
            val q2 = qs.first { it.getInt("sortnumber") == 2 }
            assertEquals("1", q2.getString("answer"))
            assertEquals("", q2.getString("revisor_enddate"))
            // The photo was uploaded into the folder for q2's unique id, under its own image id.
            assertTrue(File(b.store, "images/${q2.getString("questionUniqueId")}/$imageId.jpg").length() > 0)
            assertTrue(JSONObject(File(b.store, "state.json").readText()).getJSONObject("assignments").getJSONObject(id).getBoolean("completed"))

            val a = assignment(id)
            // Locally the data and the photo are flagged uploaded, and the to-do is FINISHED.
            assertTrue(a.isDataUploaded && a.faChecklist!!.faQuestions.first { it.sortNumber == 2 }.faAnswers[0]!!.faImage[0]!!.isUploaded)
            assertEquals(TodoState.FINISHED.state, todo(id).state)
        }
    }

    /** Job 60: a photo whose file is gone counts as failed, so the send ends with that notice. */
    @Test
    fun sendWithMissingImageFileShowsFailure() {
        Backend("send-gone").use { b ->
            val id = newAssignment(b)
            addPhoto(id, 2)
            // Deleting the file leaves an image entry whose upload cannot succeed.
            File(assignment(id).faChecklist!!.faQuestions.first { it.sortNumber == 2 }.faAnswers[0]!!.faImage[0]!!.path!!).delete()
            val detail = sign(openDetail(id))
            click(detail, R.id.buttonSend)
            // The notice starts with the failed count, here 1. The state stays inbearbeitung, so
            // nothing is marked sent.
            assertTrue(dialogText().startsWith("1 Bilder"))
            assertEquals("inbearbeitung", assignment(id).state)
        }
    }

    /** Job 60 without image upload: a failing reply is shown, then parse with the images inline. */
    @Test
    fun sendWithImagesInlineAndShowFailure() {
        Backend("parse").use { b ->
            val id = newAssignment(b)
            addPhoto(id, 2)
            val detail = sign(openDetail(id))
            // Turns the image-upload capability off, so images go inline.
            sharedPrefs.putValue(sharedPrefs.keyHaveUploadImage, false)

            // A base path the backend does not serve, so this send fails.
            b.useInApp(b.url + "/nowhere")
            click(detail, R.id.buttonSend)
            confirmDialog() // "request not found"
            val reply = dialogText()
            // The second dialog starts with the no-connection text, and the assignment is not
            // sent.
            assertTrue(reply, reply.startsWith(app.getString(R.string.assignmentDetail_alertBody_noConnection)))
            assertEquals("inbearbeitung", assignment(id).state)

            // Back to the working URL. The debounce flag is set again before the second click on
            // the same button.
            b.useInApp()
            DebouncingOnClickListener.enabled = true
            click(detail, R.id.buttonSend)
            idleUntil { assignment(id).state == "verschickt" }
            val sent = JSONObject(File(b.store, "assignments/$id.json").readText())
            // This path posts the checklist as completed, with q2's image inline; the server
            // stores it under the id with suffix _i0.
            assertTrue(sent.getBoolean("isCompleted"))
            val q2 = questions(sent).first { it.getInt("sortnumber") == 2 }
            assertEquals(1, q2.getJSONArray("answerImageStrings").length())
            assertTrue(File(b.store, "images/${q2.getString("questionUniqueId")}/${id}_i0.jpg").length() > 0)
            assertEquals(TodoState.FINISHED.state, todo(id).state)
        }
    }

    /** Jobs 62 and 61: check in (progress and a photo go up), then Sync checks it out again. */
    @Test
    fun collaborativeCheckInThenCheckOutAgain() {
        Backend("cosync").use { b ->
            val id = coAssignment(b)
            val imageId = addPhoto(id, 2)
            val detail = openDetail(id)
            // Sync on a checked-out collaborative assignment checks it in; success shows as
            // isCheckedOut turning false.
            click(detail, R.id.buttonSync)
            idleUntil { !assignment(id).isCheckedOut }

            val sent = JSONObject(File(b.store, "collaborative/$id.json").readText())
            // The check-in carries unsigned progress with state 1, no answers for the hidden q3,
            // and q2's answer.
            assertFalse(sent.getBoolean("isSigned"))
            assertEquals(1, sent.getInt("state"))
            val qs = questions(sent)
            assertFalse(qs.first { it.getInt("sortnumber") == 3 }.has("answers"))
            assertEquals("1", qs.first { it.getInt("sortnumber") == 2 }.getJSONArray("answers").getJSONObject(0).getString("answer"))
            val q2id = qs.first { it.getInt("sortnumber") == 2 }.getString("uniqueId")
            // The photo is uploaded into the folder for q2's uniqueId.
            assertTrue(File(b.store, "images/$q2id/$imageId.jpg").length() > 0)

            // Sync again: the server copy (with the photo) replaces the local one.
            edit(id) { it.faChecklist!!.faQuestions.first { q -> q.sortNumber == 2 }.faAnswers[0]!!.faImage.clear() }
            // With the photo removed locally, a second sync checks the assignment out again and
            // restores the image entry and q2's answer from the server.
            click(detail, R.id.buttonSync)
            idleUntil { assignment(id).isCheckedOut }
            val images = assignment(id).faChecklist!!.faQuestions.first { it.sortNumber == 2 }.faAnswers[0]!!.faImage
            assertEquals(listOf(imageId), images.map { it.imageId })
            assertEquals("1", assignment(id).faChecklist!!.faQuestions.first { it.sortNumber == 2 }.faAnswers[0]!!.answer)
            // The image file is fetched back to its local path.
            assertTrue(File(imageFile(id, "$imageId.jpg").path).length() > 0)
        }
    }

    /** Job 61: a question the server sends without answers is skipped by the check-out. */
    @Test
    fun checkOutSkipsQuestionWithoutAnswers() {
        Backend("co-noanswers").use { b ->
            val id = coAssignment(b)
            val detail = openDetail(id)
            // The stored auth token, needed for the direct request below.
            val token = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
            // Fetches the check-out reply straight from the backend.
            val reply = JSONObject(http(b, "/web/v2/appconnect/checkOutAssignmentFor/$id", token = token))
            // Empties the answers of the first question inside reply itself, since org.json's
            // getJSONObject returns the nested objects, not copies.
            val bare = reply.getJSONObject("assignment").getJSONObject("checklist").getJSONArray("questions")
                .getJSONObject(0).put("answers", JSONArray())
            // Marked not checked out, so the wait below sees the callback's write.
            edit(id) { it.isCheckedOut = false }
            // Calls the success callback directly with the edited reply.
            CheckOutCallback(assignment(id), FAUser().queryFirst()!!, detail).onSuccess(reply.toString())
            idleUntil { assignment(id).isCheckedOut }
            // The question matched by the server's id ends up with no answers.
            assertTrue(assignment(id).faChecklist!!.faQuestions.first { it.questionID == bare.getString("id") }.faAnswers.isEmpty())
        }
    }

    /** Job 63: Send on a signed collaborative assignment checks it in and finishes it. */
    @Test
    fun collaborativeFinish() {
        Backend("cofinish").use { b ->
            val id = coAssignment(b)
            // Puts the assignment into the editing state before finalizing.
            edit(id) { it.state = "inbearbeitung" }
            val detail = sign(openDetail(id), "Frau Lang")
            click(detail, R.id.buttonSend)
            idleUntil { assignment(id).state == "verschickt" }

            val sent = JSONObject(File(b.store, "collaborative/$id.json").readText())
            // The check-in carries the signed flag, the second signature, the day of service and
            // the contact name.
            assertTrue(sent.getBoolean("isSigned") && sent.getString("secondSignedImageString").isNotEmpty())
            assertEquals("04.03.2025 10:15", sent.getString("dayOfService"))
            assertEquals("Frau Lang", sent.getString("contactName"))
            // The server marks station 2 of tour 400 as finished.
            val station = JSONObject(File(b.store, "state.json").readText()).getJSONObject("stations").getJSONObject("400/2")
            assertEquals(1, station.getInt("finished"))
        }
    }

    /** The collaborative status codes behind every check-out/in error dialog. */
    @Test
    fun collaborativeErrorMessages() {
        // Maps a collaborative status code and a user name to a dialog text.
        val msg = { code: Int -> AssignmentHelper.getCollaborativeErrorMessageFor(app, code, "Bernd Krause") }
        // Codes 231 to 234 share one not-found text. 235 and 236 name the user, 237 and 238 have
        // fixed texts, and any other code, such as 500, shows its number.
        for (code in 231..234) assertEquals(app.getString(R.string.collaborative_alertBody_not_found), msg(code))
        assertEquals(app.getString(R.string.collaborative_alertBody_finished, "Bernd Krause"), msg(235))
        assertEquals(app.getString(R.string.collaborative_alertBody_in_process, "Bernd Krause"), msg(236))
        assertTrue(msg(236).contains("Bernd Krause"))
        assertEquals(app.getString(R.string.collaborative_alertBody_hold_by_webapp), msg(237))
        assertEquals(app.getString(R.string.collaborative_alertBody_muss_checkout), msg(238))
        assertTrue(msg(500).contains("500"))
    }

    /** Job 64: the report from the cached template, printed to PDF and offered by e-mail. */
    @Test
    fun pdfReportAndMail() {
        Backend("pdf").use { b ->
            val id = newAssignment(b)
            // The report template is cached after login; the test waits until it is there.
            idleUntil { (sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") as String).isNotEmpty() }
            val detail = sign(openDetail(id), "Herr Maier")
            click(detail, R.id.buttonSendCreatePDF)
            // The create-PDF button must start the preview; the cast throws for any other screen.
            val preview = started(detail) as PDFPreviewViewActivity
            val web = preview.findViewById<WebView>(R.id.pdfPreviewWebView)
            val shadow = org.robolectric.shadow.api.Shadow.extract<ShadowWebView>(web)
            // The preview loads its HTML through loadDataWithBaseURL, and the shadow records the
            // last call.
            idleUntil { shadow.lastLoadDataWithBaseURL != null }
            val html = shadow.lastLoadDataWithBaseURL.data
            for (text in listOf("<h1>Pruefbericht</h1>", "Halle A Nord", "A-101", "Sind die Fluchtwege frei?", "Herr Maier",
                    "userSignature.png", "contactSignature.png", "rgb(46,57,64)", "04.03.2025"))
                assertTrue("report lacks $text", html.contains(text))
            assertFalse("hidden q3 is not in the report", html.contains("Welche Fluchtwege sind blockiert?"))

            idleUntil { preview.findViewById<Button>(R.id.buttonSendPdf).isEnabled } // the page has finished loading
            click(preview, R.id.buttonSendPdf)
            // Send PDF starts a chooser that wraps the mail intent.
            val chooser = shadowOf(preview).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("Pruefbericht", mail.getStringExtra(Intent.EXTRA_SUBJECT))
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Guten Tag"))
            // One attachment may come as ACTION_SEND and several as ACTION_SEND_MULTIPLE; either
            // way the first URI is checked.
            val uris = if (mail.action == Intent.ACTION_SEND_MULTIPLE) mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
                else listOf(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)
            // The file is shared through the app's FileProvider authority.
            assertEquals("${app.packageName}.my.package.name.provider", uris[0].authority)
            // The URI path under /files/ maps onto filesDir. ISO-8859-1 reads each byte as one
            // char, so the PDF markers can be matched as text.
            val pdf = File(app.filesDir, uris[0].path!!.removePrefix("/files/")).readText(Charsets.ISO_8859_1)
            // A PDF starts with %PDF and ends with %%EOF.
            assertTrue(pdf.startsWith("%PDF") && pdf.trimEnd().endsWith("%%EOF"))
            for (text in listOf("Pruefbericht", "Sind die Fluchtwege frei?", "Herr Maier")) assertTrue("PDF lacks $text", pdf.contains(text))

            // SDK 35 keeps the chooser's IntentSender under CHOOSER_RESULT_INTENT_SENDER.
            val sender = chooser.getParcelableExtra<android.content.IntentSender>("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER")!!
            // Acts as the chooser reporting the picked app through its IntentSender. The app then
            // stores that package name, which the wait below looks for.
            sender.sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "com.example.mail.Compose")),
                { _, _, _, _, _ -> }, null)
            idleUntil { (sharedPrefs.getValue(sharedPrefs.keyEmailPackageName, "") as String).isNotEmpty() }
            assertTrue((sharedPrefs.getValue(sharedPrefs.keyEmailPackageName, "") as String).contains("com.example.mail"))
        }
    }
}
