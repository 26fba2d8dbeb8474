/*
 * Shows the signed-in user's assignments from Realm as a swipeable, tab-filtered list and drives
 * the actions around it: creating assignments, creating them from a scanned barcode, soft-deleting
 * one or all, opening a user file or a checklist's terms file before the detail screen, and
 * bulk-sending signed checklists. onCreate fetches the PDF template, builds the list and wires the
 * buttons, and reInitialRecycleView reloads faAssignments and pushes it into the adapter whenever
 * the filter or data changes. The adapter, dialog helper, permission helper and swipe helper call
 * back into the activity through the delegate methods. A bulk send is tracked by counting entries
 * in successSendAssignments and failedSendAssignments against allSendAssignments until they match,
 * then the screen is reset after a short delay. faAssignments positions must line up with adapter
 * positions, because swipe and delete confirmations index into it.
 */
package com.jalneto.firstaudit.ui.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.JSONMapper
import com.jalneto.firstaudit.dpModel.User
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.cascadeDelete
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.toast
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.loadingScreenChangProgress
import com.jalneto.firstaudit.extensions.leftAnimation
import com.jalneto.firstaudit.extensions.rightAnimation
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.termsChecklistFile
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.SelectedAssignment
import com.jalneto.firstaudit.helper.SelectedAssignmentsManager
import com.jalneto.firstaudit.ui.adapters.AssignmentListAdapter
import com.jalneto.firstaudit.ui.adapters.DelegateDeleteItemOnClickListener
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.DelegatePermissionsGranted
import com.jalneto.firstaudit.utility.PermissionsHelper
import com.jalneto.firstaudit.utility.RecycleViewDashboardActivityHelper
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.saveAll
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlinx.android.synthetic.main.activity_dashboard.*
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * Implements the delegate interfaces so the adapter, the alert dialog helper, the permissions
 * helper and the swipe helper can report taps, answers, grants and swipes back to this screen.
 */
class DashboardActivity : AppCompatActivity() , DelegatePermissionsGranted , DelegateDeleteItemOnClickListener, DelegateAlertDialog,
    RecycleViewDashboardActivityHelper.RecyclerItemTouchHelperListener {

    private var contentView: ConstraintLayout? = null
    /**
     * Request code passed to the barcode scanner and matched again in onActivityResult.
     */
    private val barCodeReaderRequestCode = 1
    private  var assignmentListAdapter: AssignmentListAdapter? = null
    /**
     * Current filtered list, sorted newest first; adapter positions index directly into it, so it
     * must be replaced together with the adapter data.
     */
    var faAssignments: List<FAAssignment>? = null
    /**
     * Name of the tab shown last; the tab listeners compare it with the new tab to pick the slide
     * direction before overwriting it.
     */
    var status = "all"
    private var jsonFile: JSONMapper? = null
    private var alertDialogHelper: AlertDialogHelper? = null
    var userName = ""
    private var assignmentName = ""
    /**
     * Dialog key for the swipe-delete confirmation; confirmOnClick tells it apart from
     * buttonDeleteAll.id and alertNoNetwork.
     */
    private val alertDeleteOnSwipedKey = 101
    /**
     * Adapter position of the row waiting for a delete confirmation; -1 means no row is pending.
     */
    private var deleteAssignmentIndex: Int? = -1
    /**
     * Filled from the launching intent in isNotify; true makes the dashboard open
     * DataSetViewActivity straight away.
     */
    private var notificationState: Boolean? = false
    private var stationPosition: Int? = -1
    /**
     * JSON payloads of the current send run; each is identified by its assignmentId value, and its
     * size is the target the two counters below must reach.
     */
    val allSendAssignments = ArrayList<JSONObject>()
    /**
     * Assignment ids confirmed by the backend during a send run.
     */
    val successSendAssignments = ArrayList<String>()
    /**
     * Assignment ids whose send failed or whose response could not be matched.
     */
    val failedSendAssignments = ArrayList<String>()
    /**
     * Pause in milliseconds between the last send response and resetting the screen.
     */
    private val waitDelayMillis = 1000
    private val alertNoNetwork = 102
    /**
     * Created with the activity, so it posts to the main thread that constructs it.
     */
    private val waitHandler = Handler()
    var newApi = false
    /**
     * Read once when the activity is constructed; later configuration changes are not picked up.
     */
    private val enableFileForUser = configurationModules.enabledModules.enableFileForUser
    /**
     * Read when the activity is constructed; an empty string if no token was stored.
     */
    var accessToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String

    // General
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // One marker line per onCreate is appended to the debug file with the current time.
        debugFile.appendText("*******************  ${Calendar.getInstance().convertCalendarToString()} onCreate DashboardActivity *******************\n")
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Missing preference counts as true, so the second API is used unless switched off.
        newApi = prefs.getBoolean(resources.getString(R.string.connectWithAPI2Key), true)
        contentView = findViewById(R.id.contentView)
        jsonFile = com.jalneto.firstaudit.dpModel.jsonData
        alertDialogHelper = AlertDialogHelper(this)
        // With the second API every "demo" in pdfPath becomes "demo3"; otherwise pdfPath is used
        // as configured.
        val template = configurationModules.pdfPath.replace("demo", "demo3")
        val pdfUrl = if (newApi) template else configurationModules.pdfPath
        // Runs asynchronously; success caches the template in preferences, failure only warns when
        // no template was cached before.
        WebService.fetchPDF(this, pdfUrl , accessToken, object : WebService.PDFCallBack {
            override fun fetchSuccess(dataString: String) {
                this@DashboardActivity.fetchPDFSuccess(dataString)
            }

            override fun fetchFailed(errorString: VolleyError) {
                this@DashboardActivity.fetchPDFFailed(errorString.toString())
            }
        })


        // Must be set before reInitialRecycleView, whose query keeps only assignments with
        // holdByUser equal to this name.
        userName = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
        this.configureView()

        // RecycleView
        val layoutManager = LinearLayoutManager(applicationContext)
        this.assignmentList.layoutManager = layoutManager
        this.assignmentList.setHasFixedSize(false)
        assignmentListAdapter = AssignmentListAdapter(this,this)
        this.assignmentList.itemAnimator = DefaultItemAnimator()
        this.assignmentList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        assignmentList.adapter = assignmentListAdapter

        // Swiper
        val itemTouchHelperCallback = RecycleViewDashboardActivityHelper(0, ItemTouchHelper.LEFT , this)
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(this.assignmentList)
        // Has to run after the adapter is attached, because reInitialRecycleView uses
        // assignmentListAdapter with !!.
        reInitialRecycleView()
        // Runs after the list is built; a notification launch opens DataSetViewActivity on top of
        // it.
        isNotify()

        val user = jsonFile!!.user

        // The user-file button appears only when the module is enabled and the user record carries
        // a file url.
        if (enableFileForUser && user.fileUrl != "") {
            buttonUserInfo.setOnClickListener {
                openAttachmentofUser(user)
            }
        } else {
            buttonUserInfo.visibility = View.GONE
        }


        // The let block is skipped when the layout has no shift book button.
        ShowShiftBookButton?.let {
            if(configurationModules.enabledModules.shiftBook) {
                ShowShiftBookButton.visibility = View.VISIBLE
                ShowShiftBookButton.backgroundTintList = ColorStateList.valueOf(configurationModules.colors.c2)

                ShowShiftBookButton.setOnClickListener {
                    startActivity<ShiftBookActivity>()
                }
            }
            else {
                ShowShiftBookButton.visibility = View.GONE
            }

        }

        //Create New Assignment Trigger Button
        buttonCreateAssignment.setOnClickListener {
            startActivity<DataSetViewActivity>()
        }

        // Barcode reader
        buttonBarcode.setOnClickListener {
            PermissionsHelper(this).permissionsPickImage(this)
        }

        buttonDeleteAll.setOnClickListener(){
            this.configureRemoveAllAssignment()
        }

        // Assignment state filtering...
        radioButtonAllAssignment.setOnClickListener {
            reInitialRecycleView()
            if(status != "all"){
                assignmentList.leftAnimation(dashboardLayout.width)
            }
            status = "all"
        }
        // Example: from "inbearbeitung" to "unbearbeitet" the status is not "all", so the list
        // slides left.
        radioButtonNewAssignment.setOnClickListener {
            reInitialRecycleView("unbearbeitet", 1)
            if (status == "all") {
                assignmentList.rightAnimation(dashboardLayout.width)
            } else {
                assignmentList.leftAnimation(dashboardLayout.width)
            }
            status = "unbearbeitet"
        }
        radioButtonEditAssignment.setOnClickListener {
            reInitialRecycleView("inbearbeitung" , 2)
            if (status == "unbearbeitet" || status == "all") {
                assignmentList.rightAnimation(dashboardLayout.width)
            } else {
                assignmentList.leftAnimation(dashboardLayout.width)
            }
            status = "inbearbeitung"
        }
        // Signed is placed before sent, so only coming from "verschickt" slides left.
        radioButtonSignedAssignment.setOnClickListener {
            // selectedState 4 makes the query treat "isSigned" as a field name that must be true,
            // excluding sent assignments.
            reInitialRecycleView("isSigned" , 4)
            if (status == "verschickt") {
                assignmentList.leftAnimation(dashboardLayout.width)
            } else {
                assignmentList.rightAnimation(dashboardLayout.width)
            }
            status = "isSigned"
        }
        buttonTodo.setOnClickListener {
            TodoActivity.launch(this)
        }
        // Sent tab and bulk-send controls are wired only when neither the resource flag nor the
        // module hides them; otherwise the sent tab is hidden.
        if(!resources.getBoolean(R.bool.hideSendButton) && !configurationModules.enabledModules.enableHideSendButton) {
            radioButtonSentAssignment.setOnClickListener {
                status = "verschickt"
                reInitialRecycleView("verschickt" , 3)
                assignmentList.rightAnimation(dashboardLayout.width)
            }
            buttonSelectAllAssignment.setOnClickListener {
                // State -1 marks assignments that cannot be sent; select-all switches only
                // eligible entries to 1, and unselect-all below sets them back to 0.
                SelectedAssignmentsManager.selectedAssignments.forEach {
                    if (it.state != -1) {
                        it.state = 1
                    }
                }
                this.assignmentListAdapter!!.selectAllAssignment(true)
            }
            buttonUnSelectAllAssignment.setOnClickListener {
                SelectedAssignmentsManager.selectedAssignments.forEach {
                    if (it.state != -1) {
                        it.state = 0
                    }
                }
                this.assignmentListAdapter!!.selectAllAssignment(false)
            }
            // Work runs off the main thread; if the run collected no payload, the UI thread shows
            // a notice, hides the loading screen and re-enables the button so the user can try
            // again.
            buttonSendAllSelectedAssignments.setOnClickListener {
                if (this.isConnected()) {
                    doAsync {
                        SendSelectedAssignmentsAction(this@DashboardActivity, prefs).invoke(this)
                        uiThread {
                            if (allSendAssignments.count() == 0) {
                                alertDialogHelper!!.alertMessage(this@DashboardActivity, string(R.string.sendAllAssignmentNoChecklistMsg), string(R.string.Dashboard_alertTitle_notice))
                                this@DashboardActivity.hideLoadingScreen()
                                buttonSendAllSelectedAssignments.isEnabled = true
                            }
                        }
                    }
                } else {
                    // Without a connection nothing is sent and the button is enabled again.
                    alertDialogHelper!!.alertMessage(this@DashboardActivity , string(R.string.assignmentDetail_alertBody_noConnection), string(R.string.assignmentDetail_alertTitle_notice))
                    buttonSendAllSelectedAssignments.isEnabled = true
                }
            }
        }
        else
            radioButtonSentAssignment.visibility = View.GONE
    }

    // Posts one checklist; the answer arrives in fetchDataSuccess / fetchDataFailed
    fun sendChecklistToBackend(jsonObject: JSONObject, serverLink: String, accessToken: String) {
        // The payload's assignmentId is passed as the tag and returned as id in both callbacks,
        // which is how responses are matched to assignments; JSONObject.get throws JSONException
        // if the key is missing.
        WebService.sendChecklist(this, serverLink, jsonObject, jsonObject.get("assignmentId").toString(), accessToken, object : WebService.SendChecklistCallBack {
            override fun fetchSuccess(dataString: String, id: String) {
                this@DashboardActivity.fetchDataSuccess(dataString, id)
            }

            override fun fetchFailed(volleyError: VolleyError, id: String) {
                this@DashboardActivity.fetchDataFailed(volleyError, id)
            }
        })
    }

    /**
     * Empty url does nothing; an existing local file is opened directly, otherwise it is
     * downloaded first.
     */
    private fun openAttachmentofUser(user: User) {
        val fileUrl = user.fileUrl
        if(fileUrl.count() > 0) {
            val attachmentFile = File(fileUrl)
            if (attachmentFile.exists()) {
                openFile(attachmentFile)
            } else {
                downloadAttachmentForUser(user)
            }
        }
    }

    /**
     * The loading screen shown here is hidden in both download callbacks.
     */
    private fun downloadAttachmentForUser(user: User) {
        if (this.isConnected()) {
            this.showLoadingScreen(string(R.string.login_label_loading), "", "", configurationModules.colors.c2)
            AttachmentDownloaderWebService.downloadAttachmentFileOfUser(user.fileUrl,
                user.username, accessToken, object : AttachmentDownloaderWebService.AttachmentDownloaderCallBack {
                    override fun fetchSuccess(attachmentPath: String, forUserFile: Boolean) {
                        this@DashboardActivity.fetchAttachmentSuccess(attachmentPath, forUserFile)
                    }

                    override fun fetchFailed(errorString: String, forUserFile: Boolean) {
                        this@DashboardActivity.fetchAttachmentFailed(errorString , forUserFile)
                    }
                })
        } else {
            alertDialogHelper!!.alertMessage(this, string(R.string.assignmentDetail_alertBody_noConnection), string(R.string.Dashboard_alertTitle_notice))
        }
    }

    @Throws(IOException::class)
    fun openFile(attachmentFile: File) {
        // The authority must match a FileProvider declared with packageName plus this suffix, or
        // getUriForFile throws IllegalArgumentException; the MIME type is null for unknown
        // extensions.
        val docUri = FileProvider.getUriForFile(this, applicationContext.packageName + ".my.package.name.provider", attachmentFile)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachmentFile.extension)
        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(docUri, mimeType)
        // The viewer starts in a new task, is not kept in history, and gets temporary read access
        // to the content uri.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            // No installed app can open this file
            toast(string(R.string.noAppAlertAttachment), 1)
        }

    }

    /**
     * Shared by the user-file and terms downloads; forUserFile selects which flow to finish.
     */
    fun fetchAttachmentSuccess(attachmentPath: String, forUserFile: Boolean) {
        this.hideLoadingScreen()
        if (forUserFile) {
            val attachmentFile = File(attachmentPath)
            if (attachmentFile.exists()) {
                openFile(attachmentFile)
            } else {
                alertDialogHelper!!.alertMessage(this, string(R.string.alertAttachmentNotFound), string(R.string.EditChecklist_alertTitle_notice))
            }
        } else {
            // selectedAssignment was set in onClickAssignment when the terms download started; the
            // detail screen opens once the file is stored.
            selectedAssignment?.let {
                startActivity<AssignmentDetailViewActivity>("AssignmentID" to it.id)
            }
        }
    }

    fun fetchAttachmentFailed(errorString: String, forUserFile: Boolean) {
        this.hideLoadingScreen()
        Log.d("webservice", errorString)
        if (forUserFile) {
            alertDialogHelper!!.alertMessage(this, string(R.string.alertDownloadAtachment), string(R.string.EditChecklist_alertTitle_notice))
        } else {
            // A failed terms download still opens the detail screen, so the user is not blocked.
            toast("error download terms")
            selectedAssignment?.let {
                startActivity<AssignmentDetailViewActivity>("AssignmentID" to it.id)
            }
        }
    }

    /**
     * Set only when a terms download starts, and read by the download callbacks to know which
     * detail screen to open.
     */
    private var selectedAssignment: FAAssignment? = null

    /**
     * Rebuilds the selection list from faAssignments: only signed, not sent, type 0 entries start
     * at 0; all others get -1. Example: a signed assignment with state "verschickt" gets -1.
     */
    private fun initialSelectedAssignments() {
        SelectedAssignmentsManager.selectedAssignments.clear()
        faAssignments?.forEach {
            val selAssign = SelectedAssignment()
            selAssign.id = it.id
            if(it.isSigned == true && it.state != "verschickt" && it.type == 0)
                selAssign.state = 0
            else
                selAssign.state = -1
            SelectedAssignmentsManager.selectedAssignments.add(selAssign)
        }
    }

    // MARK: - DelegatePermissions
    override fun permissionsGranted(granted: Boolean) {
        // The granted flag is not checked; the scanner is started and its answer arrives in
        // onActivityResult.
        startActivityForResult<BarcodeScannerActivity>(barCodeReaderRequestCode)
    }

    /**
     * Showing the checkboxes resets every selection through initialSelectedAssignments, so earlier
     * picks are lost each time.
     */
    override fun showCheckBoxView(showCheckBoxes: Boolean) {
        if(showCheckBoxes) {
            initialSelectedAssignments()
            buttonSendAllSelectedAssignments.visibility = View.VISIBLE
            selectAllAssignmentLayout.visibility = View.VISIBLE
            buttonSendAllSelectedAssignments.isEnabled = true
        }
        else {
            buttonSendAllSelectedAssignments.visibility = View.GONE
            selectAllAssignmentLayout.visibility = View.GONE
        }
    }

    // MARK: - DelegateDeleteItemOnClickListener
    override fun assignmentDeleteItemListener(assignmentId: String) {
        // Deletion runs off the main thread with the loading screen shown and hidden on the UI
        // thread; an id with no match deletes nothing.
        doAsync {
            activityUiThread(ShowAssignmentDeleteLoading(this@DashboardActivity))
            FAAssignment().queryFirst { equalTo("id", assignmentId) }?.cascadeDelete()
            activityUiThread(HideAssignmentDeleteLoading(this@DashboardActivity))
        }
    }

    /**
     * Only remembers the position and asks for confirmation; the answer arrives in confirmOnClick
     * under alertDeleteOnSwipedKey.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder is AssignmentListAdapter.ViewHolder) {
            deleteAssignmentIndex = viewHolder.absoluteAdapterPosition
            // Indexing faAssignments by adapter position relies on the adapter having been fed
            // this same list; a null name throws here.
            assignmentName = this@DashboardActivity.faAssignments!![viewHolder.absoluteAdapterPosition].name!!
            val message = getString(R.string.assignment_alertBody_remove) + ": " + assignmentName + "?"
            alertDialogHelper!!.alertMessageConfirm(this, message,
                    getString(R.string.Dashboard_alertTitle_notice), alertDeleteOnSwipedKey)
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == barCodeReaderRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val barcode = data.getStringExtra("BarcodeResult")
                    if (barcode == null){
                        return
                    }
                    // An empty barcode is ignored and the list is not reloaded.
                    if (barcode != "")   {
                        var barcodeFound = false
                        // Looked up once per scan and used only on a match, where a missing user
                        // would throw.
                        val faUser = FAUser().queryFirst { equalTo("username", sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String) }
                        Log.d("bar-code", barcode)
                        // Every entry value of every section of every tour is compared without
                        // regard to case; each match creates an assignment from that tour and
                        // section index, so a code present in several sections creates several
                        // assignments.
                        for (room in jsonFile!!.tours) {
                            for ((i, section) in room.data.withIndex()) {
                                for (x in section.indices) {
                                    for (entry in section[x].entries) {
                                        Log.d("barcode", entry.value)
                                        if (barcode.equals(entry.value, ignoreCase = true)) {
                                            Log.d("barcode", "found code" + entry.value)
                                            val assignment = AssignmentHelper.createAssignment(room, i)
                                            assignment?.let {
                                                faUser!!.faAssignment.add(it)
                                                faUser.createOrUpdate()
                                            }
                                            barcodeFound = true
                                        }
                                    }
                                }
                            }
                        }
                        if (!barcodeFound) {
                            this@DashboardActivity.alertDialogHelper!!.alertMessage(this@DashboardActivity, getString(R.string.assignment_alertBody_codeNotFound), getString(R.string.responsibleSignature_alertTitle_notice))
                        }
                        // Reloads with the "all" filter whether or not a match was found.
                        reInitialRecycleView()
                    }
                } else {
                    Log.d("barcode", "No Code detected")
                }
            } else run {
                // A non-OK result code is formatted into the error text and only logged.
                val errorFormat = getString(R.string.barcodeErrorFormat)
                val format = String.format(errorFormat, resultCode)
                Log.e("barcode", format)
            }
        }
    }

    // Applies the user name and the configured colors to the dashboard views
    private fun configureView() {
        // lock screen orientation to portrait
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT


        // configuration UI
        editTextUserLogin.text = this.jsonFile!!.user.firstname + " " + this.jsonFile!!.user.lastname
        this.changStatusBarColor(configurationModules.colors.c1)
        dashboardLayout.setBackgroundColor(configurationModules.colors.c1)
        labelLogin.setTextColor(configurationModules.colors.c4)
        editTextUserLogin.setTextColor(configurationModules.colors.c2)
        // Initial tab colors match setDashboardButtonBackground(0); any later reload recolors them
        // by tab.
        radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c2)
        radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c11)
        radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c11)
        radioButtonSignedAssignment.setBackgroundColor(configurationModules.colors.c11)
        radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c11)
        buttonCreateAssignment.setBackgroundColor(configurationModules.colors.c2)
        buttonCreateAssignment.setTextColor(configurationModules.colors.c3)
        buttonBarcode.setBackgroundColor(configurationModules.colors.c2)
        buttonDeleteAll.setBackgroundColor(configurationModules.colors.c2)
        assignmentList.setBackgroundColor(configurationModules.colors.c1)
        textViewLabelNoAssignment.setTextColor(configurationModules.colors.c4)
        buttonSendAllSelectedAssignments.setTextColor(configurationModules.colors.c3)
        buttonSelectAllAssignment.setTextColor(configurationModules.colors.c3)
        buttonUnSelectAllAssignment.setTextColor(configurationModules.colors.c3)
        buttonSendAllSelectedAssignments.setBackgroundColor(configurationModules.colors.c2)
        buttonSelectAllAssignment.setBackgroundColor(configurationModules.colors.c2)
        buttonUnSelectAllAssignment.setBackgroundColor(configurationModules.colors.c2)
        // The safe-call skips views absent from the layout.
        buttonUserInfo?.setBackgroundColor(configurationModules.colors.c2)
        buttonTodo?.setBackgroundColor(configurationModules.colors.c2)
    }

    /**
     * Asks only when the current list is non-empty; the button id is the dialog key checked in
     * confirmOnClick.
     */
    private fun configureRemoveAllAssignment() {
        if ((this.faAssignments?.count() ?: 0) > 0) {
            alertDialogHelper!!.alertMessageConfirm(this, getString(R.string.alertRemoveAllAssignment),
                    getString(R.string.Dashboard_alertTitle_notice), this.buttonDeleteAll.id)
        }
    }

    // Reloads the assignments of the current user, filtered by the given state
    fun reInitialRecycleView(state: String = "", selectedState: Int? = 0) {
        // Null selectedState is treated as the "all" tab.
        setDashboardButtonBackground(selectedState ?: 0)
        val assignments = FAAssignment().query{
            equalTo("holdByUser", this@DashboardActivity.userName)
            equalTo("isDeleted", false)
            // Empty state means no state filter. Example: ("inbearbeitung", 2) keeps state
            // "inbearbeitung" with isSigned not true; ("unbearbeitet", 1) or ("verschickt", 3)
            // keep that state only.
            if(!state.isNullOrEmpty()){
               when(selectedState){
                   4 -> {
                       equalTo(state,true)
                       notEqualTo("state", "verschickt")
                   }
                   2 -> {
                       equalTo("state", state)
                       notEqualTo("isSigned", true)
                   }
                   else -> {
                       equalTo("state", state)
                   }
               }
            }
        }.sortedByDescending { it.createdAt }
        this@DashboardActivity.faAssignments = assignments
        faAssignments?.let {
            assignmentListAdapter!!.setAssignmentListAdapter(this@DashboardActivity.faAssignments ?: listOf())
            // The empty-list label is shown only on the "all" tab; filtered tabs stay blank.
            if(it.count() == 0){
                if(selectedState == 0)
                    textViewLabelNoAssignment.visibility = View.VISIBLE
                else
                    textViewLabelNoAssignment.visibility = View.GONE
            }
            else
                textViewLabelNoAssignment.visibility = View.GONE
        }
        // Every reload hides the checkboxes and bulk-send controls.
        this.showCheckBoxView(false)
    }

    /**
     * The chosen tab gets c2 and the others get c11. Any other value leaves the colors unchanged.
     * The chosen tab is also checked: its text colour (dashboard_tab_text) follows the checked state.
     */
    private fun setDashboardButtonBackground(selectedState: Int) {
        when (selectedState) {
            1 -> {
                radioButtonNewAssignment.isChecked = true
                radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c2)
                radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSignedAssignment.setBackgroundColor(configurationModules.colors.c11)
            }
            2 -> {
                radioButtonEditAssignment.isChecked = true
                radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c2)
                radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSignedAssignment.setBackgroundColor(configurationModules.colors.c11)
            }
            3 -> {
                radioButtonSentAssignment.isChecked = true
                radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSignedAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c2)
            }
            4 -> {
                radioButtonSignedAssignment.isChecked = true
                radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSignedAssignment.setBackgroundColor(configurationModules.colors.c2)
            }
            0 -> {
                radioButtonAllAssignment.isChecked = true
                radioButtonAllAssignment.setBackgroundColor(configurationModules.colors.c2)
                radioButtonNewAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonEditAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSentAssignment.setBackgroundColor(configurationModules.colors.c11)
                radioButtonSignedAssignment.setBackgroundColor(configurationModules.colors.c11)
            }
        }
    }

    /**
     * Reads the notification flag and station position from the launching intent; -1 is used when
     * no position was passed.
     */
    private fun isNotify() {
        val bundle = this@DashboardActivity.intent
        if (bundle != null) {
            this@DashboardActivity.notificationState = bundle.getBooleanExtra("notification", false)
            this@DashboardActivity.stationPosition = bundle.getIntExtra("POSITION", -1)
        }
        if (this@DashboardActivity.notificationState!!) {
            startActivity<DataSetViewActivity>("POSITION" to stationPosition!! , "notification" to notificationState!!)
        }
    }

    /**
     * Does nothing when the id is not in the list or the assignment has no checklist. When terms
     * are enabled and a terms url exists, the file name is the part after the last "/", for
     * example "terms.pdf" from ".../docs/terms.pdf".
     */
    override fun onClickAssignment(assignmentId: String) {

        faAssignments?.find {
            it.id == assignmentId
        }?.apply {
            val checklist = this.faChecklist ?: return
            var downloadStarted = false
            if(configurationModules.enabledModules.enableTermsForChecklist ){
                if(!checklist.termsUrl.isNullOrEmpty()){
                    val termsLink = checklist.termsUrl!!.substringAfterLast("/")
                    val termFile =   termsChecklistFile(termsLink)
                    // A file found on disk with no stored path is recorded and needs no download;
                    // with neither a stored path nor a file a download is needed; otherwise the
                    // stored path is checked.
                    val needDownload = if (!checklist.termsPath.isNullOrEmpty() || termFile.exists()) {
                        if(termFile.exists() && (checklist.termsPath).isNullOrEmpty()){
                            checklist.termsPath = termFile.absolutePath
                            checklist.createOrUpdate()
                            false
                        } else {
                            // termsPath is non-empty here, because the outer test passed and the
                            // first branch took the case of an existing file with an empty path.
                            !File(checklist.termsPath!!).exists()
                        }
                    } else {
                        true
                    }
                    // Without a connection the download is skipped and the detail screen opens
                    // below anyway.
                    if (needDownload && this@DashboardActivity.isConnected()) {
                        this@DashboardActivity.showLoadingScreen("download terms file Bitte warten", "", "", configurationModules.colors.c2)
                        selectedAssignment = this
                        AttachmentDownloaderWebService.downloadTermsChecklistFile(checklist.termsUrl!! ,checklist ,  accessToken, object : AttachmentDownloaderWebService.AttachmentDownloaderCallBack {
                            override fun fetchSuccess(attachmentPath: String, forUserFile: Boolean) {
                                this@DashboardActivity.fetchAttachmentSuccess(attachmentPath, forUserFile)
                            }

                            override fun fetchFailed(errorString: String, forUserFile: Boolean) {
                                this@DashboardActivity.fetchAttachmentFailed(errorString , forUserFile)
                            }
                        })
                        downloadStarted = true
                    }
                }
            }
            // The detail screen opens here unless a download started, in which case its callbacks
            // open it.
            if (!downloadStarted) {
                startActivity<AssignmentDetailViewActivity>("AssignmentID" to assignmentId)
            }
        }
    }

    // MARK: - DelegateAlertDialog
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        if(onClickButton == this.buttonDeleteAll.id && confirm == true) {
            this@DashboardActivity.showLoadingScreen(string(R.string.login_label_loading), "", "", configurationModules.colors.c2)
            // The update runs on the main thread one second later, after the loading screen has
            // been shown.
            val handler = Handler()
            handler.postDelayed({

                val assignments = FAAssignment().query {
                    equalTo("isDeleted", false)
                    equalTo("holdByUser", userName)
                }

                    assignments.forEach {
                        it.isDeleted = true

                        FATodo().queryFirst {
                            equalTo("todoAssignments.id", it.id)
                        }?.apply {
                            isDeleted = true
                            editAt = Date()
                            createOrUpdate()
                        }
                    }

                // Writes the isDeleted flags set in the loop above back to Realm.
                assignments.saveAll()

                this@DashboardActivity.hideLoadingScreen()
                // Reset to "all" so the next tab slide starts from the tab this reload shows.
                this@DashboardActivity.status = "all"

                this@DashboardActivity.reInitialRecycleView()

                }, 1000)
        }
        else if (onClickButton == alertDeleteOnSwipedKey){
            if(confirm == true){
                // A position within the current list is removed from the adapter; anything else
                // refreshes the list to bring the swiped row back. Example: size 3 and index 3
                // leads to a refresh.
                if(deleteAssignmentIndex != null && (deleteAssignmentIndex ?: -1) >= 0 && (faAssignments?.size ?: 0) > (deleteAssignmentIndex ?: 0)) {
                    assignmentListAdapter?.removeAssignment(deleteAssignmentIndex ?: 0)
                }else
                    assignmentListAdapter?.setAssignmentListAdapter(this@DashboardActivity.faAssignments ?: listOf())

            }
            else{
                // Cancel clears the pending index and refreshes the adapter so the swiped row
                // returns.
                if(confirm == false){
                    deleteAssignmentIndex = -1
                    assignmentListAdapter?.setAssignmentListAdapter(this@DashboardActivity.faAssignments ?: listOf())
                }
            }
        }
        else if(onClickButton == alertNoNetwork){
            // The no-network dialog answer closes the send run like a finished one.
            reConfigureViewSendAllAssignment()
        }
    }

    // MARK: - activity lifecycle
    override fun onResume() {
        super.onResume()
        App.activityResumed()
        // Only updates the empty label from the current list; the data is reloaded in onRestart.
        if(faAssignments == null || (faAssignments?.size ?: 0) == 0){
            textViewLabelNoAssignment.visibility = View.VISIBLE
        } else{
            textViewLabelNoAssignment.visibility = View.GONE
        }
        this.showCheckBoxView(false)
    }

    override fun onRestart() {
        super.onRestart()
        App.activityResumed()
        reInitialRecycleView()
    }

    private fun getCalendarPickerArray(): Array<String> {
        val events = ArrayList<String>()
        val earliestCal = Calendar.getInstance()
        earliestCal.set(Calendar.MONTH, 0)
        earliestCal.set(Calendar.DAY_OF_MONTH, 1)
        earliestCal.set(Calendar.HOUR_OF_DAY, 8)
        earliestCal.set(Calendar.MINUTE, 0)
        val latestCal = Calendar.getInstance()
        val dtFormat = SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.getDefault())
        val random = Random()

        var days = 1
        val calInWhile = earliestCal
        do {
            calInWhile.add(Calendar.MINUTE, random.nextInt(6) + 1)
            val date = dtFormat.format(calInWhile.time)
            events.add(date)
            Log.d("EventList", date)
            if(calInWhile.after(latestCal))
                break
            calInWhile.add(Calendar.DATE, 1)
        }while(days++ <= 365)

        return events.toTypedArray()
    }

    fun fetchDataSuccess(dataString: String , tag: String){
        val separate = dataString.split("#X#")

        if (separate.size == 2 && separate[0] == "200") {
            val assign = this.faAssignments?.find { it.id == separate[1] }
            if (assign != null) {
                assign.state = "verschickt"
                assign.createOrUpdate()

                FATodo().queryFirst {
                    equalTo("todoAssignments.id", assign.id)
                }?.apply {
                    state = TodoState.FINISHED.state
                    editAt = Date()
                    createOrUpdate()
                }

                successSendAssignments.add(separate[1])

                // Example: with 4 payloads, 2 successes and 1 failure give 3, shown as "75%"; at 4
                // the screen resets after waitDelayMillis.
                val amount = (successSendAssignments.size + failedSendAssignments.size)
                this@DashboardActivity.loadingScreenChangProgress(getPercentageAssignmentCount(amount))
                if (amount == allSendAssignments.size)
                    this@DashboardActivity.waitHandler.postDelayed(waitRunnable, this.waitDelayMillis.toLong())
            } else
                this.postFailedAction(tag)
        } else
            this.postFailedAction(tag)
    }

    fun fetchDataFailed(volleyError: VolleyError , tag: String) {
        // Every network error counts as a failure for the tag id.
        Log.d("webService", volleyError.toString())
        this.postFailedAction(tag)
    }

    /**
     * Same counting as the success path, so progress and completion work whichever way the last
     * response ends.
     */
    private fun postFailedAction(assignmentID: String) {
        failedSendAssignments.add(assignmentID)
        val amount = (successSendAssignments.size + failedSendAssignments.size)
        this@DashboardActivity.loadingScreenChangProgress(getPercentageAssignmentCount(amount))
        if (amount == allSendAssignments.size)
            this@DashboardActivity.waitHandler.postDelayed(waitRunnable, this.waitDelayMillis.toLong())
    }

    /**
     * Posted once the last response of a run has been counted.
     */
    private val waitRunnable = Runnable {
        this@DashboardActivity.reConfigureViewSendAllAssignment()
    }

    /**
     * Ends a send run: hides the loading screen, re-enables sending, reloads with "all", and lists
     * failures when not every payload succeeded.
     */
    private fun reConfigureViewSendAllAssignment(){
        this@DashboardActivity.hideLoadingScreen()
        findViewById<AppCompatButton>(R.id.buttonSendAllSelectedAssignments).isEnabled = true
        reInitialRecycleView()
        if((allSendAssignments.size - successSendAssignments.size) != 0)
            alertSendAllAssignment()
    }

    private fun getPercentageAssignmentCount(amount: Int): String {
        // Integer division truncates: 1 of 3 gives "33%"; an empty run gives "0%" instead of
        // dividing by zero.
        return if (this@DashboardActivity.allSendAssignments.size != 0)
            (amount * 100 / this@DashboardActivity.allSendAssignments.size).toString() + "%"
        else "0%"
    }

    private fun alertSendAllAssignment() {
        // Lists names of payloads whose id is not among the successes; ids missing from
        // faAssignments are left out of the message.
        var message = string(R.string.sendAllAssignmentAlertTitle) + "\n\n"
        allSendAssignments.forEach {
            if(!successSendAssignments.contains(it.get("assignmentId").toString())) {
                val assign = faAssignments?.find { fa -> fa.id == it.get("assignmentId") }
                if(assign != null){
                    message += assign.name + "\n"
                }
            }
        }
        message += "\n" + string(R.string.sendAllAssignmentAlertMessage)
        alertDialogHelper!!.alertMessage(this@DashboardActivity , message ,getString(R.string.Dashboard_alertTitle_notice))
    }

    fun fetchPDFSuccess(dataString: String){
        Log.d("PDFTemplate", dataString)
        // The latest template replaces any cached one under keyPdfTemplate.
        sharedPrefs.putValue(sharedPrefs.keyPdfTemplate, dataString )
    }

    fun fetchPDFFailed(errorString: String){
        Log.d("PDFTemplate", errorString)
        val template =  sharedPrefs.getValue(sharedPrefs.keyPdfTemplate, "") as String
        // Warns only when no template has ever been cached and the activity is not finishing.
        if( template == "" && !this.isFinishing){
            alertDialogHelper!!.alertMessage(this, string(R.string.Pdf_alertBody_noInternet), getString(R.string.Dashboard_alertTitle_notice))
        }
    }
}
