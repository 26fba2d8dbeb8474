/*
 * Shows a report for one stored assignment. onCreate loads it by the AssignmentID extra and
 * collects question attachments. Once every pending download has answered, createHtml builds the
 * page off the UI thread and a preview callback loads it into the WebView. The attachmentsToFetch
 * counter and attachmentPaths list are shared between onCreate and the download answers; the page
 * is built when the counter reaches zero, or at once when nothing needs downloading. Tapping send
 * prints the shown WebView to a PDF through PdfCreator, and sendPdf shares it with the attachments
 * through FileProvider and a chooser.
 */
package com.jalneto.firstaudit.ui.activities

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.print.PdfCreator
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FASlug
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.convertToString
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.removeDirectoryForAssignmentID
import com.jalneto.firstaudit.extensions.savePdfImage
import com.jalneto.firstaudit.extensions.saveQuestionsPdfImage
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.tempDirectoryPath
import com.jalneto.firstaudit.extensions.tempFile
import com.jalneto.firstaudit.extensions.toSpanned
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.helper.MailReceiver
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.vicpin.krealmextensions.queryFirst

import java.io.File

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

/**
 * Fills the cached HTML report template with a signed assignment, shows it, prints it to an A4 PDF
 * and offers it by e-mail together with the question attachments (info boxes).
 */
class PDFPreviewViewActivity : AppCompatActivity() {

    /**
     * Null when no stored row matches the id; most steps then return early.
     */
    private var faAssignment: FAAssignment? = null
    /**
     * Written on a background thread in createHtml and read by the preview callbacks on the UI
     * thread after that.
     */
    var htmlTemplate: String = ""
    /**
     * Downloads still outstanding; each success or failure counts it down, and reaching zero
     * starts building the page.
     */
    private var attachmentsToFetch = 0
    /**
     * Local files attached to the e-mail after the PDF, filled from onCreate and from download
     * successes.
     */
    private val attachmentPaths = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_preview_view)
        // queryFirst gives null when no row has this id, which leaves faAssignment null.
        faAssignment = FAAssignment().queryFirst { equalTo("id", intent.getStringExtra("AssignmentID")) }

        configureView()

        findViewById<ImageView>(R.id.buttonBackPdfPreview).setOnClickListener { finish() }
        findViewById<Button>(R.id.buttonSendPdf).setOnClickListener { createPdf() }
        // The back and send listeners are already set, so even without an assignment the screen
        // can be left.
        val assignment = faAssignment ?: return
        // The template is fetched by the dashboard; without a cached copy no report can be built.
        if ((sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") as String).isEmpty()) {
            // Confirming the alert finishes the activity, whichever way it is confirmed.
            AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.Pdf_alertBody_noInternet, alertCallBack = object : AlertDialogUtility.AlertCallBack {
                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                    finish()
                }
            })
            return
        }
        showLoadingScreen(string(R.string.login_label_loading), color = configurationModules.colors.c2)

        // Attachments already on the device are taken as they are. Attachments that are still a
        // URL are downloaded first (online only), and the preview is built once all have answered.
        val authToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
        val toFetch = arrayListOf<FAQuestion>()
        for (question in reportQuestions(assignment)) {
            // A local infoBox file wins over its URL. A question with neither, or with only a URL
            // while offline, contributes no attachment.
            if (question.infoBox.isNotEmpty() && File(question.infoBox).exists()) attachmentPaths.add(question.infoBox)
            else if (question.infoBoxUrl.isNotEmpty() && isConnected()) toFetch.add(question)
        }
        // Set before any download starts, so answers count down from the full number. Example:
        // three URL-only questions while online give 3, and the page is built after the third
        // answer.
        attachmentsToFetch = toFetch.size
        if (toFetch.isEmpty()) {
            doAsync {
                htmlTemplate = createHtml(assignment)
                activityUiThread(PreviewLoadedWithoutDownloadsCallback(this@PDFPreviewViewActivity))
            }
        } else for (question in toFetch) {
            // Only the number of answers decides when the page is built, not the order in which
            // they arrive.
            AttachmentDownloaderWebService.downloadAttachmentFile(question.infoBoxUrl, assignment.id, question, authToken, PdfAttachmentCallback(this))
        }
    }

    private fun configureView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        findViewById<ConstraintLayout>(R.id.pdfPreviewLayout).setBackgroundColor(configurationModules.colors.c1)
        findViewById<ImageView>(R.id.buttonBackPdfPreview).setBackgroundColor(configurationModules.colors.c2)
        findViewById<TextView>(R.id.editTxtPdfPreviewTitle).setTextColor(configurationModules.colors.c4)
        // Empty title when the assignment or its checklist is missing.
        findViewById<TextView>(R.id.editTxtPdfPreviewTitle).text = faAssignment?.faChecklist?.name ?: ""
        findViewById<Button>(R.id.buttonSendPdf).setBackgroundColor(configurationModules.colors.c2)
        findViewById<Button>(R.id.buttonSendPdf).setTextColor(configurationModules.colors.c3)
    }

    /**
     * The path is added before counting down, so the last answer finds the list complete.
     */
    fun fetchAttachmentSuccess(path: String, forUserFile: Boolean) {
        attachmentPaths.add(path)
        attachmentFetched()
    }

    /**
     * Logs, then counts down like a success, so one failing download does not stall the preview.
     */
    fun fetchAttachmentFailed(error: String, forUserFile: Boolean) {
        DebugHelper.writeExceptionError("PDFPreview fetchAttachment", "", error)
        attachmentFetched()
    }

    // A failed download only leaves that attachment out of the e-mail.
    private fun attachmentFetched() {
        attachmentsToFetch -= 1
        val assignment = faAssignment ?: return
        // Only the answer that brings the count to exactly zero starts the build.
        if (attachmentsToFetch == 0) {
            doAsync {
                htmlTemplate = createHtml(assignment)
                activityUiThread(PreviewLoadedAfterDownloadsCallback(this@PDFPreviewViewActivity))
            }
        }
    }

    /**
     * Called by the preview callbacks on the UI thread with the built HTML.
     */
    fun initializeWebViewSendPdf(html: String) {
        val webView = findViewById<WebView>(R.id.pdfPreviewWebView)
        // Images and signatures are local files, referenced relative to the preview directory.
        webView.settings.allowFileAccess = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The PDF is printed from what the WebView shows, so sending waits for the page.
                findViewById<Button>(R.id.buttonSendPdf).isEnabled = true
            }
        }
        webView.loadDataWithBaseURL("file://${tempDirectoryPath()}", html, "text/html", "UTF-8", null)
    }

    private fun createPdf() {
        val assignment = faAssignment ?: return
        showLoadingScreen(string(R.string.login_label_loading), color = configurationModules.colors.c2)
        // pdfName wins, then the checklist name, and "report" when there is no checklist.
        val name = configurationModules.pdfName.ifEmpty { assignment.faChecklist?.name ?: "report" }
        // Every character outside letters, digits, '_' and '-' becomes '_'. Example: "Fire
        // Check/2" gives "Fire_Check_2.pdf".
        val pdfFile = tempFile(name.replace("[^A-Za-z0-9_-]".toRegex(), "_") + ".pdf")
        // The WebView is printed as displayed, so the page must already be loaded. Both outcomes
        // hide the loading screen first.
        PdfCreator.createWebPdfJob(this, findViewById(R.id.pdfPreviewWebView), pdfFile.absolutePath, object : PdfCreator.Callback {
            override fun success(path: String) {
                hideLoadingScreen()
                sendPdf(path)
            }

            override fun failure() {
                hideLoadingScreen()
                AlertDialogUtility(this@PDFPreviewViewActivity).showMessage(R.string.noticeLabel, R.string.commonErrorMessage)
            }
        })
    }

    // The chooser reports the picked app to MailReceiver, which stores it.
    private fun sendPdf(path: String) {
        // Must match the FileProvider authority the app declares, or getUriForFile throws.
        val authority = "$packageName.my.package.name.provider"
        // The PDF always comes first, ahead of the attachments.
        val uris = arrayListOf<Uri>(FileProvider.getUriForFile(this, authority, File(path)))
        attachmentPaths.forEach { uris.add(FileProvider.getUriForFile(this, authority, File(it))) }
        // A single file uses ACTION_SEND with one stream; the PDF plus any attachment switches to
        // ACTION_SEND_MULTIPLE with a list. Example: the PDF and two attachments give three URIs
        // and the multiple form.
        val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
        intent.type = "application/pdf"
        if (uris.size > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris) else intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        intent.putExtra(Intent.EXTRA_SUBJECT, configurationModules.email.emailSubject)
        val body = configurationModules.email.emailBody
        // With rTFInMail the body is converted to styled text instead of being sent as the raw
        // string.
        intent.putExtra(Intent.EXTRA_TEXT, if (configurationModules.enabledModules.rTFInMail) body.toSpanned() else body)
        // Lets the chosen app read the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every send.
        val receiver = PendingIntent.getBroadcast(this, 0, Intent(this, MailReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        startActivity(Intent.createChooser(intent, string(R.string.label_send), receiver.intentSender))
    }

    /**
     * Questions hidden by a dependency are left out unless showNotVisibleQuestion is on. With
     * onlyShowQuestionInPDFForCommentary only headers and questions with a commentary remain.
     */
    private fun reportQuestions(assignment: FAAssignment): List<FAQuestion> {
        val modules = configurationModules.enabledModules
        // A missing checklist yields no questions, so no attachments and an empty question table.
        return (assignment.faChecklist?.faQuestions ?: emptyList<FAQuestion>()).filter {
            (it.isVisibleForDependency || modules.showNotVisibleQuestion) &&
                    (!modules.onlyShowQuestionInPDFForCommentary || it.type == "header" || it.type == "sub_header" || it.commentary.isNotEmpty())
        }
    }

    /**
     * Runs off the UI thread. The body goes into "{%content%}" of the template, or before
     * "</body>" when the template has no placeholder; "{%title%}" gets the report name.
     */
    private fun createHtml(assignment: FAAssignment): String {
        removeDirectoryForAssignmentID("temp")
        val colors = configurationModules.colors
        val title = configurationModules.pdfName.ifEmpty { assignment.faChecklist?.name ?: "" }
        // The css overloads accept either an int colour or a list of components, so each palette
        // entry is written as a valid CSS colour.
        val body = StringBuilder("<style>body{font-family:sans-serif;font-size:12px;color:${css(colors.pdfC10)}}" +
                "h1{background:${css(colors.pdfC1)};color:${css(colors.pdfC5)};padding:8px}" +
                "h2{color:${css(colors.pdfC3)};border-bottom:2px solid ${css(colors.pdfC2)}}" +
                "table{width:100%;border-collapse:collapse}td{border:1px solid ${css(colors.pdfC9)};padding:4px;vertical-align:top}" +
                "tr.header td{background:${css(colors.pdfC4)};font-weight:bold}.yes{color:${css(colors.pdfC6)}}" +
                ".no{color:${css(colors.pdfC7)}}.nr{background:${css(colors.pdfC8)}}img.photo{height:${configurationModules.pdfItemSize};margin:2px}" +
                "img.signature{height:80px}.comment{font-style:italic}</style>")
        // The logo is saved to a file first and referenced by its absolute path.
        body.append("<img src=\"file://${savePdfImage(configurationModules.logo, "logo").absolutePath}\" style=\"height:60px\">")
        body.append("<h1>${esc(title)}</h1><table>")
        row(body, string(R.string.label_assignment), esc(assignment.faChecklist?.name))
        for (slug in reportSlugs(assignment)) row(body, esc(slug.slug), esc(slug.name))
        row(body, string(R.string.label_auditCompleted), esc(assignment.dayOfService?.convertToString()))
        row(body, string(R.string.label_defectsIdentified), string(if (assignment.mangel == true) R.string.label_defectsPresent else R.string.label_noDefects))
        body.append("</table><h2>${esc(assignment.faChecklist?.name)}</h2><table>")

        // Element 0 is passed as the resize size and element 1, converted to Int, as the quality.
        val pdfPreference = ImageHelper.getPDFPreference("pdfUploadSize", "pdfUploadQuality")
        // Only non-header questions are numbered, so headers do not break the sequence: header,
        // question, header, question gives "1." and "2.".
        var counter = 0
        for (question in reportQuestions(assignment)) {
            // Questions without any answer are left out entirely, headers included.
            val first = question.faAnswers.firstOrNull() ?: continue
            if (question.type == "header" || question.type == "sub_header") {
                body.append("<tr class=\"header\"><td colspan=\"2\">${esc(first.name)}</td></tr>")
                continue
            }
            counter += 1
            val name = (if (configurationModules.enabledModules.questionCounter) "$counter. " else "") + esc(first.name)
            val cell = StringBuilder(answerHtml(question))
            first.revisor?.let { cell.append("<br>${esc(it.firstname)} ${esc(it.lastname)}") }
            first.revisorEndDate?.let { cell.append("<br>${string(R.string.label_revisorEndDate)}: ${it.convertToString("dd.MM.yyyy")}") }
            if (question.deficiencyType.isNotEmpty()) cell.append("<br>${esc(question.deficiencyType)}")
            if (question.commentary.isNotEmpty()) {
                // With multipleComments each non-blank line becomes a list item; otherwise the
                // whole text stays one block with line breaks. Example: "a", blank line, "b" gives
                // two items, a and b.
                cell.append(if (configurationModules.enabledModules.multipleComments)
                    question.commentary.lines().filter { it.isNotBlank() }.joinToString("", "<ul class=\"comment\">", "</ul>") { "<li>${esc(it)}</li>" }
                else "<div class=\"comment\">${esc(question.commentary).replace("\n", "<br>")}</div>")
            }
            for (image in first.faImage) {
                val path = image.path ?: continue
                // Unreadable images and failed resizes are skipped without any notice.
                val bitmap = BitmapFactory.decodeFile(path) ?: continue
                val scaled = ImageHelper.resizeMyBitmap(bitmap, pdfPreference[0], pdfPreference[1].toInt()) ?: continue
                cell.append("<img class=\"photo\" src=\"file://${saveQuestionsPdfImage(scaled, image.imageId, question.questionID).absolutePath}\">")
            }
            row(body, name, cell.toString())
        }
        body.append("</table><table><tr>")
        // The first signature's name comes from the user holding the assignment; no matching user
        // gives a blank name.
        val user = FAUser().queryFirst { equalTo("username", assignment.holdByUser) }
        signature(body, R.string.iMySelfSignature_alertTitle_notice, assignment.signature1, "${user?.firstname ?: ""} ${user?.lastname ?: ""}")
        signature(body, R.string.responsibleSignature_alertTitle_notice, assignment.signature2, assignment.contact_name ?: "")
        body.append("</tr></table>")

        // The template is read again here, so an empty stored template yields the body alone
        // through the last branch.
        val template = (sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") as String).replace("{%title%}", esc(title))
        // Only the first matching form applies; with neither placeholder nor "</body>" the body is
        // appended at the end.
        return when {
            template.contains("{%content%}") -> template.replace("{%content%}", body.toString())
            template.contains("</body>") -> template.replace("</body>", "$body</body>")
            else -> template + body
        }
    }

    // Choice questions list their options (answers 1..n) ticked or not, with hideNotCheckedAnswer
    // only the ticked ones. Every other type shows the first answer.
    private fun answerHtml(question: FAQuestion): String {
        val answer = question.faAnswers.firstOrNull()?.answer
        // For the three binary types "1" marks yes or OK, "0" no or NOK and "2" shows "n. r."; any
        // other value leaves the cell empty.
        return when (question.type) {
            "yes_no", "ok_nok", "yes_no_not" -> when (answer) {
                "1" -> "<span class=\"yes\">${if (question.type == "ok_nok") "OK" else string(R.string.alertYesButtonLabel)}</span>"
                "0" -> "<span class=\"no\">${if (question.type == "ok_nok") "NOK" else string(R.string.alertNoButtonLabel)}</span>"
                "2" -> "<span class=\"nr\">n. r.</span>"
                else -> ""
            }
            "singlechoice", "multiplechoice" -> question.faAnswers.drop(1)
                .filter { !configurationModules.enabledModules.hideNotCheckedAnswer || it.answer == "1" }
                .joinToString("<br>") { (if (it.answer == "1") "&#9746; " else "&#9744; ") + esc(it.name) }
            else -> esc(answer)
        }
    }

    // The slugs named in pdfSlugs (comma separated, in that order), or else the ones the detail screen shows.
    private fun reportSlugs(assignment: FAAssignment): List<FASlug> {
        // Example: " site, Zone ," gives "site" and "Zone", matched case-insensitively; names
        // without a matching slug are dropped.
        val names = configurationModules.pdfSlugs.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // The fallback sorts with ShowOrderComparator and drops slugs with an empty name or
        // showOrder 0.
        return if (names.isEmpty()) assignment.faSlugs.sortedWith(ShowOrderComparator()).filter { it.name != "" && it.showOrder != 0 }
        else names.mapNotNull { name -> assignment.faSlugs.firstOrNull { it.slug.equals(name, ignoreCase = true) } }
    }

    private fun row(body: StringBuilder, label: String, value: String) = body.append("<tr><td>$label</td><td>$value</td></tr>")

    private fun signature(body: StringBuilder, label: Int, path: String?, name: String) {
        // A missing or absent signature file leaves only the label and the name.
        val image = if (!path.isNullOrEmpty() && File(path).exists()) "<img class=\"signature\" src=\"file://$path\">" else ""
        body.append("<td>${string(label)}<br>$image<br>${esc(name)}</td>")
    }

    /**
     * null becomes an empty string before HTML encoding.
     */
    private fun esc(text: String?): String = TextUtils.htmlEncode(text ?: "")
    /**
     * Components past the third are ignored, e.g. 255, 0, 0, 128 gives rgb(255,0,0).
     */
    private fun css(color: List<String>): String = "rgb(${color.take(3).joinToString(",")})"

    /**
     * The alpha byte is masked away, e.g. 0xFF336699 gives #336699.
     */
    private fun css(color: Int): String = String.format("#%06X", 0xFFFFFF and color)
}
