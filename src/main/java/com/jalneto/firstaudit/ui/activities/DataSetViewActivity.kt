/*
 * Shows the top-level tours from the shared jsonData as a list, filtered by three chips (all,
 * collaborative, favorites), and sends a tapped tour to the station, children or collaborative
 * screen. onCreate reads the API-version preference, builds localList with fetchDataSet and hands
 * it to the adapter. Swipe-to-refresh downloads the profile, and fetchDataSuccess checks and maps
 * it, rebuilds localList and pushes it to the adapter again. localList is the shared state:
 * fetchDataSet replaces it, and each caller then passes the new list to updateDataSet. With
 * tour-data checkout enabled, a tap first fetches the tour's live status and then opens
 * StationViewActivity.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.VolleyError
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.DataSetModelView
import com.jalneto.firstaudit.dpModel.JSONMapper
import com.jalneto.firstaudit.dpModel.MapperExtensions
import com.jalneto.firstaudit.dpModel.StatusDatabaseHelper
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AlertDialogUtility.AlertCallBack
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.notification.NotificationUtils
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.adapters.DataSetViewAdapter
import com.jalneto.firstaudit.ui.adapters.DelegateDataSetOnClickListener
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.RecycleViewItemDecorationUtility
import com.jalneto.firstaudit.utility.WebService
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_dataset_view.*
import org.jetbrains.anko.startActivity

class DataSetViewActivity : AppCompatActivity(), DelegateDataSetOnClickListener, DelegateAlertDialog {
    /**
     * Replaced by a new ArrayList on every fetchDataSet call; being lateinit, it must be filled by
     * fetchDataSet before the adapter or the empty check reads it.
     */
    private lateinit var localList: ArrayList<DataSetModelView>
    /**
     * Created in onCreate only after the first fetchDataSet, so earlier code reaches it only
     * through safe calls.
     */
    private var dataSetAdapter: DataSetViewAdapter? = null
    /**
     * Set by isNotify from the launching intent; when true, onCreate opens the station screen
     * straight away.
     */
    private var notificationState: Boolean = false
    /**
     * Stays -1 when the intent carries no "POSITION" extra.
     */
    private var stationPosition : Int = -1
    /**
     * Picks the v2 endpoint paths when true and the older paths otherwise.
     */
    private var newApi = false
    /**
     * Set in onCreate and used with !! afterwards, so dialogs must not be shown before onCreate
     * has run.
     */
    var alertDialogHelper: AlertDialogHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dataset_view)
        debugFile.appendText("*******************  ${Calendar.getInstance().convertCalendarToString()} onCreate DataSetViewActivity *******************\n")

        alertDialogHelper = AlertDialogHelper(this)
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to the v2 API when the preference has never been stored.
        newApi = sharedPref.getBoolean(resources.getString(R.string.connectWithAPI2Key), true)
        configureView()
        isNotify()
        // Builds the first list with the NORMAL filter; the adapter receives it below.
        fetchDataSet(jsonData, Selection.NORMAL)

        DataSetList.layoutManager = LinearLayoutManager(this)
        DataSetList.addItemDecoration(RecycleViewItemDecorationUtility(0, 0))
        dataSetAdapter = DataSetViewAdapter(this)
        DataSetList.adapter = dataSetAdapter
        dataSetAdapter?.updateDataSet(localList)

        // Only this first NORMAL build is checked for emptiness; refreshes and chip changes show
        // no notice when the list is empty.
        if (localList.size == 0) {
            val bodyString = getString(R.string.dataset_alertBody_no_assignment)
            val titleString = getString(R.string.DataSet_alertTitle_notice)
            alertDialogHelper!!.alertMessage(this, bodyString, titleString)
        }

        // A notification launch goes straight on to the station at stationPosition, which is -1 if
        // the intent had no position extra.
        if (notificationState)
            startActivity<StationViewActivity>("POSITION" to stationPosition)

        buttonBackDataSet.setOnClickListener {
            finish()
        }

        // Both branches stop the pull spinner at once; the connected branch shows the loading
        // overlay instead.
        swipeRefreshDataSet.setOnRefreshListener {

            val isConnected = this.isConnected()

            if (isConnected) {
                swipeRefreshDataSet.isRefreshing = false

                showLoadingScreen(this.string(R.string.downloadDateMessage), color = configurationModules.colors.c2)
                // Falls back to an empty token when none is stored.
                val authToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String

                val url: String
                // The v2 path carries no credentials. The older path puts the username and the
                // URL-encoded password into it, so a password "a/b" becomes "a%2Fb" and stays one
                // path segment; the username is not encoded.
                if (newApi) {
                    val connection = sharedPref.getString(resources.getString(R.string.connection), "")!!
                    url = "$connection/web/v2/appconnect/getprofile"
                } else {
                    val username = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
                    val password = sharedPrefs.getValue(sharedPrefs.keyUserPassword, "") as String
                    val connection = sharedPref.getString(resources.getString(R.string.connection), "")!!
                    url = "$connection/web/appconnect/$username/${Uri.encode(password)}"
                }

                // On success, fetchDataSuccess hides the loading screen itself; each failure
                // callback hides it before showing its alert.
                WebService.fetchData(this, url, authToken, object : WebService.DataCallBack {
                    override fun fetchSuccess(dataString: String) {
                        fetchDataSuccess(dataString)
                    }

                    override fun fetchFailed(volleyError: VolleyError) {
                        hideLoadingScreen()
                        alertDialogHelper!!.alertMessage(this@DataSetViewActivity, this@DataSetViewActivity.string(R.string.login_alertBody_connectionFailed), this@DataSetViewActivity.string(R.string.DataSet_alertTitle_notice))
                    }

                    override fun fetchFailedURLProblem() {
                        hideLoadingScreen()
                        alertDialogHelper!!.alertMessage(this@DataSetViewActivity, this@DataSetViewActivity.string(R.string.backendUrlNotValid), this@DataSetViewActivity.string(R.string.login_alertTitle_notice))
                    }
                })
            } else {
                swipeRefreshDataSet.isRefreshing = false
                val bodyString = resources.getString(R.string.assignmentDetail_alertBody_noConnection)
                val titleString = resources.getString(R.string.login_alertTitle_connectionFailed)
                alertDialogHelper!!.alertMessage(this, bodyString, titleString)

            }
        }

        // Each chip rebuilds localList from the current jsonData with its own filter and hands it
        // to the adapter.
        chipAllAssignment.setOnClickListener {
            fetchDataSet(jsonData, Selection.NORMAL)
            dataSetAdapter?.updateDataSet(localList)
        }

        chipCollaborative.setOnClickListener {
            fetchDataSet(jsonData, Selection.COLLABORATIVE)
            dataSetAdapter?.updateDataSet(localList)
        }

        chipFavorites.setOnClickListener {
            fetchDataSet(jsonData, Selection.FAVORITES)
            dataSetAdapter?.updateDataSet(localList)
        }
    }

    /**
     * Handles the raw profile response. An HTML page or the exact text "licence invalid" counts as
     * a failure, and the user may confirm sending the debug file along with the raw response.
     */
    fun fetchDataSuccess(dataString: String) {

        if (dataString.contains("DOCTYPE HTML") || dataString == "licence invalid") {
            hideLoadingScreen()
            debugFile.appendText("******************* DOCTYPE HTML licence invalid*******************\n")
            debugFile.appendText("dataString: $dataString\n")
            var bodyString = this.string(R.string.login_alertBody_connectionFailed)
            val emailMessage = this.string(R.string.connectionSendReportEmailMessage)
            bodyString += "\n\n$emailMessage"

            AlertDialogUtility(this).alertConfirmMessage(R.string.login_alertTitle_connectionFailed, messageText = bodyString, alertCallBack = object : AlertCallBack{

                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                    if(confirm){
                        DebugHelper.sendDebugFile(this@DataSetViewActivity, "error DOCTYPE HTML or licence invalid" ,dataString)
                    }
                }

            })
        } else {

            // Any other response goes to MapperExtensions.setJsonData. On valid data with a
            // non-null mapping, statuses are mapped when checkout is enabled, notifications are
            // set again, and the list is rebuilt with the filter of the checked chip.
            MapperExtensions.setJsonData(dataString) { validJsonData, jsonData, error ->
                debugFile.appendText("******************* Mapping JsonData *******************\n")
                if(validJsonData){
                        // Valid data that maps to null rebuilds nothing, so localList keeps its
                        // earlier content.
                        if(jsonData != null){
                            if (configurationModules.enabledModules.enableTourDataCheckout)
                                StatusDatabaseHelper.mapStatusFromJson(jsonData)

                            NotificationUtils().setNotification(App.newInstance)
                            // Collaborative is tested before favorites; with neither chip checked
                            // the NORMAL filter is used.
                            fetchDataSet(jsonData, if (chipCollaborative.isChecked) Selection.COLLABORATIVE else if (chipFavorites.isChecked) Selection.FAVORITES else Selection.NORMAL)
                        }
                }else{
                    // Invalid data leaves localList unchanged and offers to send the mapper's
                    // error text with the debug file.
                    debugFile.appendText("not valid validJsonData: $validJsonData\n, error: $error")

                    hideLoadingScreen()
                    AlertDialogUtility(this).alertConfirmMessage(R.string.login_alertTitle_connectionFailed, messageText = getString(R.string.connectionErrorSendEmailMessage), alertCallBack = object : AlertCallBack{

                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if(confirm){
                                DebugHelper.sendDebugFile(this@DataSetViewActivity,"error not valid Json Data" ,error)
                            }
                        }

                    })

                }
            }
        }
        // Runs after either branch, including the error ones, so the adapter receives localList
        // again and the loading screen is hidden.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        dataSetAdapter?.updateDataSet(localList)
        hideLoadingScreen()
    }

    /**
     * Locks the screen to portrait and colours the bar, layout, label, back button and chips from
     * configurationModules.
     */
    private fun configureView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)

        dataSetLayout.setBackgroundColor(configurationModules.colors.c1)
        labelDataSet.setTextColor(configurationModules.colors.c4)
        buttonBackDataSet.setBackgroundColor(configurationModules.colors.c2)
        // A negative attribute matches when that state is absent, so the first row matches
        // unchecked chips and the second matches checked ones.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)

        )

        // Colours pair with the state rows above: unchecked chips use c7 and checked chips use c2.
        val colors = intArrayOf(
            configurationModules.colors.c7,
            configurationModules.colors.c2
        )

        val colorStateList = ColorStateList(states, colors)

        chipAllAssignment.chipBackgroundColor = colorStateList
        chipCollaborative.chipBackgroundColor = colorStateList
        chipFavorites.chipBackgroundColor = colorStateList
    }

    /**
     * Only tours whose parentId is null are listed. index is the tour's position in data.tours,
     * not in localList, and that position is later passed as "POSITION" to StationViewActivity.
     */
    private fun fetchDataSet(data: JSONMapper, selection: Selection) {
        localList = ArrayList<DataSetModelView>()
        // One 100x100 thumbnail of the logo per call, attached only to locked entries.
        val bitmap = ThumbnailUtils.extractThumbnail(configurationModules.logo,100,100)

        data.tours.forEachIndexed { index, tour ->

            if(tour.parentId == null){
                // NORMAL leaves out collaborative (type 1) and favourite tours. A tour with type 1
                // and isFavorite 1 therefore appears under FAVORITES and COLLABORATIVE but never
                // under NORMAL.
                if((selection == Selection.NORMAL && tour.type != 1 && tour.isFavorite != 1) ||
                    selection == Selection.FAVORITES && tour.isFavorite == 1 ||
                    selection == Selection.COLLABORATIVE && tour.type == 1){

                    // A tour without a checklist counts as unlocked and gets no thumbnail.
                    if(tour.checklist?.locked == 1){
                        localList.add(DataSetModelView(index, tour, true, bitmap))
                    }else{
                        localList.add(DataSetModelView(index, tour, false))
                    }
                }
            }
        }
    }

    /**
     * Reads the extras only when the intent has them; otherwise both fields keep their defaults.
     */
    private fun isNotify() {
        if (intent != null && intent.extras != null) {
            notificationState = intent.getBooleanExtra("notification", false)
            stationPosition  = intent.getIntExtra("POSITION", -1)
        }
    }

    /**
     * Routes a tapped tour. Non-collaborative tours with a checklist take the checkout path when
     * that module is on; other tours go to the collaborative, children or station screen.
     */
    override fun dataSetOnClickListener(dataSetModelView: DataSetModelView) {
        debugFile.appendText("*******************  dataSetOnClickListener *******************\n")
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        val isConnected = this.isConnected()

        if (configurationModules.enabledModules.enableTourDataCheckout && dataSetModelView.tour.checklist != null && dataSetModelView.tour.type != 1) {
            if(isConnected){
                debugFile.appendText("isConnected: $isConnected\n")
                // The loading text is a fixed string, not a resource.
                showLoadingScreen("update Status", color = configurationModules.colors.c2)
                val authToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String

                val userName: String = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
                val tourDataId = dataSetModelView.tour.tourDataId
                val checklistId =  dataSetModelView.tour.checklist!!.checklistId

                // Both variants put userName, tourDataId and checklistId into the path unencoded;
                // only the prefix differs.
                var url: String
                if(newApi){
                    val connection = sharedPref.getString(resources.getString(R.string.connection), "")!!
                    url = "$connection/web/v2/appconnect/stations/$userName/$tourDataId/$checklistId"
                }else{
                    val connection = sharedPref.getString(resources.getString(R.string.connection), "")!!
                    url = "$connection/web/appconnect/stations/$userName/$tourDataId/$checklistId"
                }

                debugFile.appendText("******************* fetchLiveStatus *******************\n")
                WebService.fetchLiveStatus(this, url, authToken, object : WebService.FetchLiveStatusCallBack {

                    override fun fetchStatusSuccess(dataString: String) {
                        debugFile.appendText("******************* fetchStatusSuccess *******************\n")
                        hideLoadingScreen()
                        // Stores the fetched status under this tour and checklist before the
                        // station screen opens.
                        StatusDatabaseHelper.updateStatusForId(tourDataId, checklistId, dataString)
                        startActivity<StationViewActivity>("POSITION" to dataSetModelView.index)
                    }

                    override fun fetchStatusFailed(volleyError: VolleyError) {
                        debugFile.appendText("******************* fetchStatusFailed *******************\n")
                        hideLoadingScreen()
                        // When the status fetch fails, confirming still opens the station, without
                        // fresh status.
                        AlertDialogUtility(this@DataSetViewActivity).alertConfirmMessage(R.string.noticeLabel, R.string.dataset_alertBody_no_internet, alertCallBack = object : AlertCallBack{

                            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                                if(confirm){
                                    startActivity<StationViewActivity>("POSITION" to dataSetModelView.index)
                                }

                            }

                        })

                    }
                })
            }else{
                debugFile.appendText("isConnected: $isConnected\n")
                // Offline, the user gets the same choice: confirm to open the station without a
                // status update.
                AlertDialogUtility(this).alertConfirmMessage(R.string.noticeLabel, R.string.dataset_alertBody_no_internet, alertCallBack = object : AlertCallBack{

                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                        if(confirm){
                            startActivity<StationViewActivity>("POSITION" to dataSetModelView.index)
                        }

                    }

                })
            }
        } else {
                // Collaborative tours need a connection and are opened by tour id rather than list
                // index.
                if (dataSetModelView.tour.type == 1 ){
                    debugFile.appendText("is Collaborative: ${dataSetModelView.tour.type}\n")
                    if (isConnected)
                        CollaborativeStationsActivity.launch(this, dataSetModelView.tour.id)
                    else {
                        debugFile.appendText("isConnected: $isConnected\n")
                        AlertDialogUtility(this).showMessage(R.string.noticeLabel,
                                R.string.collaborative_alertBody_no_internet)
                    }
                } else {
                    // A tour without a checklist is treated as a parent, and its id and name are
                    // passed to the children screen.
                    if (dataSetModelView.tour.checklist == null){
                        startActivity<DataSetChildrenViewActivity>("PARENT_ID" to dataSetModelView.tour.id, "NAME_ASSIGNMENT" to dataSetModelView.tour.name)
                        debugFile.appendText("checklist is null : ${dataSetModelView.tour.name}\n")

                    } else {
                        // This branch is also reached when checkout is enabled but the tour fails
                        // the other conditions.
                        debugFile.appendText("enableTourDataCheckout is not active\n")
                        startActivity<StationViewActivity>("POSITION" to dataSetModelView.index)
                    }
                }

        }

    }

    /**
     * Filter passed to fetchDataSet; each value matches one chip.
     */
    enum class Selection {
        NORMAL,
        COLLABORATIVE,
        FAVORITES
    }

    /**
     * Required by DelegateAlertDialog; the body is empty, so this callback does nothing.
     */
    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
    }
}
