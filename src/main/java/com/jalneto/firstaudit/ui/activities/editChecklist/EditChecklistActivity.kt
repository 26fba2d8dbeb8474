/*
 * Hosts a checklist editing screen that a presenter drives. onCreate reads the assignment id from
 * the launch intent and builds the presenter from a router and an interactor over a repository for
 * that id. It then binds itself as the view, sets up the widgets and calls onViewCreated. The
 * presenter sends rows back through the View callbacks, which pass each list change to one lazily
 * built adapter. Results from the barcode, expand-text and image screens come back through
 * onActivityResult and go to the presenter.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.hideKeyboard
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.toast
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.PreCachingLayoutManager
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.data.EditChecklistRepository
import kotlinx.android.synthetic.main.activity_edit_checklist_view.*
import java.io.File
import java.io.IOException
import javax.inject.Inject
import kotlin.LazyThreadSafetyMode
import kotlin.io.extension

class EditChecklistActivity : AppCompatActivity(), EditChecklistContract.View {

    /**
     * Despite the annotation, the presenter is assigned by hand in onCreate, and only when the
     * intent carries a non-null assignmentId.
     */
    @Inject
    lateinit var presenter: EditChecklistPresenter

    /**
     * Built on first use on the main thread only. The presenter is its click listener, so the
     * presenter must be assigned before anything touches the adapter.
     */
    private val editChecklistAdapter by lazy(LazyThreadSafetyMode.NONE) {
        EditChecklistAdapter<ViewType<*>>(presenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_checklist_view)

        // A launch without an assignment id, or with a null one, closes the screen before any
        // presenter or view setup happens.
        if (intent.hasExtra("assignmentId")) {

            val assignmentId = intent.getStringExtra("assignmentId")

            if (assignmentId != null) {
                presenter = EditChecklistPresenter(
                    this,
                    EditChecklistRouter(this),
                    EditChecklistInteractor(EditChecklistRepository(assignmentId))
                )
                // Binding comes before initView and onViewCreated, so the view is attached when
                // the presenter is told the screen exists.
                presenter.bindView(this)

                // A missing canFinish extra counts as false, which leaves the finalize button
                // invisible.
                initView(intent.getBooleanExtra("canFinish", false))
                presenter.onViewCreated(
                    assignmentId,
                    intent.getBooleanExtra("isRequiredQuestions", false)
                )

            } else {
                finish()
            }

        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the binding made in onCreate.
        presenter.unbindView()
    }

    override fun publishData(data: List<ViewType<*>>) {
        Log.d("Viper", "publishData: data count = ${data.size}")
        // The list is set before the adapter is attached, so the RecyclerView sees the new rows on
        // its first layout.
        editChecklistAdapter.setList(data)
        // Each publish reattaches the adapter, while updateAdapter only swaps the list on the
        // adapter already attached.
        recyclerViewCheckList.adapter = editChecklistAdapter
    }

    override fun updateAdapter(data: List<ViewType<*>>) {
        editChecklistAdapter.setList(data)
    }

    override fun deleteComponent(index: Int) {
        editChecklistAdapter.removeElement(index)
    }

    /**
     * The start, end and count go to the adapter unchanged, so the presenter must keep them
     * consistent.
     */
    override fun deleteComponents(startIndex: Int, endIndex: Int, itemCount: Int) {
        editChecklistAdapter.removeElements(startIndex, endIndex, itemCount)
    }

    override fun updateComponent(data: ViewType<*>, position: Int) {
        editChecklistAdapter.updateElement(data, position)
    }

    override fun updateComponents(data: List<ViewType<*>>, startIndex: Int) {
        editChecklistAdapter.updateElements(data, startIndex)
    }

    /**
     * The nullable position goes to the adapter as is, and the adapter decides what null means.
     */
    override fun insertComponent(data: ViewType<*>, position: Int?) {
        editChecklistAdapter.insertElement(data, position)
    }

    override fun insertComponents(data: List<ViewType<*>>, position: Int?) {
        editChecklistAdapter.insertElements(data, position)
    }

    override fun scrollAdapterTo(position: Int, offset: Int) {
        // An offset of -1 selects smooth scrolling, and any other value jumps straight there. For
        // example, (5, 0) puts row 5 at the top edge at once, while (5, -1) animates toward row 5.
        if (offset != -1) {
            (recyclerViewCheckList.layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(position, offset)
        } else {
            recyclerViewCheckList.smoothScrollToPosition(position)
            recyclerViewCheckList.smoothScrollToPosition(position)
        }
    }

    @Throws(IOException::class)
    override fun openAttachment(attachmentFile: File) {
        // The authority is the package name plus a fixed suffix. It must match a FileProvider
        // declared for the app, or getUriForFile throws IllegalArgumentException.
        val contentAttachmentFile: Uri = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".my.package.name.provider",
            attachmentFile
        )

        val extension = attachmentFile.extension
        val mime = MimeTypeMap.getSingleton()
        // The type comes from the file extension: "report.pdf" gives "pdf", which maps to
        // "application/pdf". An unknown extension yields null, and the intent then carries no
        // type.
        val type = mime.getMimeTypeFromExtension(extension)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(contentAttachmentFile, type)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        // The receiving app gets read access to this content URI only through this flag.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            // When no installed app can handle the type, the user sees a long toast and nothing is
            // thrown.
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(
                string(R.string.noAppAlertAttachment), Toast.LENGTH_LONG
            )
        }
    }

    override fun showMessage(title: Int, messageResource: Int, message: String) {
        AlertDialogUtility(this).showMessage(
            title, messageResource, message
        )
    }

    override fun showLoading(
        message: String,
        statusMessage: String,
        progressText: String,
        isLoading: Boolean
    ) {
        // The loading screen is tinted with the configured colour c2, the same colour used for the
        // buttons in initView.
        showLoadingScreen(
            message,
            statusMessage,
            progressText,
            configurationModules.colors.c2,
            isLoading
        )
    }

    override fun hideLoading() {
        hideLoadingScreen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request codes not listed here, including REQUEST_LOCATION_CODE, are ignored after the
        // super call.
        when (requestCode) {
            BARCODE_READER_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // A missing extra becomes an empty string, so the presenter always gets
                        // three non-null ids.
                        presenter.onScanBarCodeSuccess(
                            data.getStringExtra("questionId") ?: "",
                            data.getStringExtra("answerId") ?: "",
                            data.getStringExtra("BarcodeResult") ?: ""
                        )
                    } else {
                        Log.d("barcode", "No Code detected")
                    }
                } else {
                    // The result code is formatted into the string resource for the error log.
                    Log.e("barcode", getString(R.string.barcodeErrorFormat).format(resultCode))
                }
            }
            EXPAND_TEXT_REQUEST_CODE -> {
                Log.d("expandText", "EXPAND_TEXT_REQUEST_CODE")
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("expandText", "RESULT_OK")
                    if (data != null) {
                        // The ids are passed on, and the expanded text itself is not read from the
                        // result intent.
                        presenter.onExpandTextResult(
                            data.getStringExtra("questionId") ?: "",
                            data.getStringExtra("answerId") ?: "",
                            data.getStringExtra("commentaryId") ?: ""
                        )
                    } else {
                        Log.d("expandText", "No expandText detected")
                    }

                } else {
                    Log.e("expandText", "RESULT is CANCELED")
                }
            }
            TACK_IMAGE_REQUEST_CODE -> {
                Log.d("tackImage", "TACK_IMAGE_REQUEST_CODE")
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("tackImage", "RESULT_OK")
                    if (data != null) {
                        // Only the question id is read from the result, and a missing one becomes
                        // an empty string.
                        presenter.onTackImageSuccess(
                            data.getStringExtra("questionId") ?: ""
                        )
                    } else {
                        Log.d("tackImage", "No Image detected")
                    }
                } else {
                    Log.e("tackImage", "RESULT is CANCELED")
                }
            }
        }
    }

    companion object {
        /**
         * These request codes tell the results apart in onActivityResult.
         */
        const val REQUEST_LOCATION_CODE = 9
        const val BARCODE_READER_REQUEST_CODE = 11
        const val EXPAND_TEXT_REQUEST_CODE = 13
        const val TACK_IMAGE_REQUEST_CODE = 16

        /**
         * The extra keys written here are the same ones onCreate reads, so renaming one side
         * breaks the launch.
         */
        fun launch(
            context: Context,
            assignmentID: String,
            isRequiredQuestions: Boolean,
            canFinish: Boolean
        ) {
            val intent = Intent(context, EditChecklistActivity::class.java)
            intent.putExtra("assignmentId", assignmentID)
            intent.putExtra("isRequiredQuestions", isRequiredQuestions)
            intent.putExtra("canFinish", canFinish)
            context.startActivity(intent)
        }
    }

    private fun initView(canFinish: Boolean) {
        // The screen is locked to portrait on every open, after setContentView has already run.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)

        editChecklistContainer.setBackgroundColor(configurationModules.colors.c1)
        recyclerViewCheckList.setBackgroundColor(configurationModules.colors.c1)
        // PreCachingLayoutManager is used as is. With the view cache of 20, up to 20 off-screen
        // rows keep their bound views for reuse.
        recyclerViewCheckList.layoutManager = PreCachingLayoutManager(this)
        recyclerViewCheckList.setItemViewCacheSize(20)
        buttonBackChecklistDetails.setBackgroundColor(configurationModules.colors.c2)
        // Back is handled by the presenter rather than by finishing here.
        buttonBackChecklistDetails.setOnClickListener {
            presenter.onBackClicked()
        }
        if (canFinish) {
            buttonFinalizeChecklist.visibility = View.VISIBLE
            buttonFinalizeChecklist.setBackgroundColor(configurationModules.colors.c2)
            buttonFinalizeChecklist.setOnClickListener {
                presenter.finalizeChecklist()
            }
        } else {
            // INVISIBLE keeps the button's space in the layout, while buttonShowDataFromBackend
            // below uses GONE and gives its space up.
            buttonFinalizeChecklist.visibility = View.INVISIBLE
        }

        // Touching the list closes the keyboard and any snackbar
        recyclerViewCheckList.setOnTouchListener { v: View, _: MotionEvent ->
            v.performClick()
            hideKeyboard()
            presenter.hideSnackBar()
            // Returning false leaves the touch unconsumed, so the RecyclerView still scrolls and
            // its rows still get clicks.
            false
        }
        // The previous-checklist button appears only when its module is enabled in the
        // configuration. Otherwise it takes no space.
        if (configurationModules.enabledModules.showDataFromPreviousChecklist) {
            buttonShowDataFromBackend.visibility = View.VISIBLE
            buttonShowDataFromBackend.setBackgroundColor(configurationModules.colors.c2)
            buttonShowDataFromBackend.setOnClickListener {
                presenter.showDataFromPreviousChecklist()
            }
        } else {
            buttonShowDataFromBackend.visibility = View.GONE
        }
    }
}
