/*
 * Stand-in for the host's web renderer (Chromium), which Robolectric does not have: its WebView draws
 * nothing, finishes no page load and gives no print adapter. This shadow, registered for every run in
 * robolectric.properties, tells the WebViewClient that each page finished loading, and its print adapter
 * writes a real PDF of the loaded page's text (Helvetica, A4, as many pages as the text needs).
 */
package webview

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.text.Html
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.nio.charset.Charset

@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {

    init {
        performSuccessfulPageLoadClientCallbacks()
    }

    @Implementation
    protected fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        private var pages = listOf<List<String>>()

        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            pages = lines(pageText()).chunked(LINES_PER_PAGE).ifEmpty { listOf(emptyList()) }
            callback.onLayoutFinished(PrintDocumentInfo.Builder(name).setPageCount(pages.size).build(), true)
        }

        override fun onWrite(ranges: Array<PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal?,
                             callback: WriteResultCallback) {
            FileOutputStream(destination.fileDescriptor).write(pdf(pages))
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }

    /** The text of the page last loaded, as the renderer would lay it out: no head, styles or scripts. */
    private fun pageText(): String {
        val html = (lastLoadDataWithBaseURL?.data ?: lastLoadData?.data ?: "")
            .replace(Regex("(?is)<(head|style|script)\\b.*?</\\1>"), "")
            .replace(Regex("(?i)</t[dh]>"), " ")
            .replace(Regex("(?i)</tr>"), "<br>")
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "")
    }

    private fun lines(text: String): List<String> = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.flatMap { line ->
        line.split(' ').fold(mutableListOf("")) { out, word ->
            if (out.last().isNotEmpty() && out.last().length + 1 + word.length > CHARS_PER_LINE) out.add(word)
            else out[out.size - 1] = (out.last() + " " + word).trim()
            out
        }
    }

    /** PDF 1.4: catalog, page tree, font, then a page and its content stream per page; the xref table last. */
    private fun pdf(pages: List<List<String>>): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = out.write(text.toByteArray(WIN_ANSI))
        fun obj(body: String) {
            offsets.add(out.size())
            write("${offsets.size} 0 obj\n$body\nendobj\n")
        }
        write("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        for (page in pages) {
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> " +
                "/Contents ${offsets.size + 2} 0 R >>")
            val text = page.joinToString("") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T*\n" }
            val stream = "BT /F1 10 Tf 14 TL 50 792 Td\n${text}ET"
            obj("<< /Length ${stream.toByteArray(WIN_ANSI).size} >>\nstream\n$stream\nendstream")
        }
        val xref = out.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    companion object {
        private const val LINES_PER_PAGE = 52
        private const val CHARS_PER_LINE = 95
        private val WIN_ANSI = Charset.forName("windows-1252")
    }
}
