/*
 * Shows the checklist entries (tours) that belong to one parent assignment and opens the station
 * view for a tapped entry. onCreate reads the API-version preference and the parent id and name
 * from the intent, styles the screen, then has fetchDataSet filter the shared jsonData tours into
 * localList. That list either feeds DataSetChildrenViewAdapter or, when empty, triggers a notice
 * dialog. Taps come back through dataSetOnClickListener. When tour data checkout is enabled, it
 * first fetches the live status, stores it through StatusDatabaseHelper and only then starts
 * StationViewActivity, falling back to a confirm dialog when offline or when the request fails.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.pm.ActivityInfo
import android.media.ThumbnailUtils
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.VolleyError
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.DataSetModelView
import com.jalneto.firstaudit.dpModel.JSONMapper
import com.jalneto.firstaudit.dpModel.StatusDatabaseHelper
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.adapters.DataSetChildrenViewAdapter
import com.jalneto.firstaudit.ui.adapters.DelegateDataSetOnClickListener
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.RecycleViewItemDecorationUtility
import com.jalneto.firstaudit.utility.WebService
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_dataset_view.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

class DataSetChildrenViewActivity  : AppCompatActivity (), DelegateDataSetOnClickListener, DelegateAlertDialog {

    /**
     * Points at the shared jsonData set in onCreate; fetchDataSet reads its tours and leaves
     * localList empty if it is null.
     */
    private var jsonFile: JSONMapper? = null
    private var alertDialogHelper: AlertDialogHelper? = null
    /**
     * Assigned only inside fetchDataSet, so that call must come before any read of this list,
     * otherwise the lateinit access throws.
     */
    private lateinit var localList: ArrayList<DataSetModelView>
    private var dataSetAdapter: DataSetChildrenViewAdapter? = null
    /**
     * Selects the v2 endpoint path in dataSetOnClickListener; onCreate defaults it to true when
     * the preference is unset.
     */
    private var newApi = false
    /**
     * Tours are kept only if their parentId equals this value; with no PARENT_ID extra in the
     * intent it becomes -1.
     */
    private var parentID: Int? = -1
    private var parentAssignmentName: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dataset_view)
        val currentDate = Calendar.getInstance()
        debugFile.appendText("*******************  " + currentDate.convertCalendarToString() + " onCreate DataSetChildrenViewActivity *******************\n")
        alertDialogHelper  = AlertDialogHelper(this)
        jsonFile = jsonData
        val prefsDefault =PreferenceManager.getDefaultSharedPreferences(this)
        newApi = prefsDefault!!.getBoolean(resources.getString(R.string.connectWithAPI2Key), true)
        parentID = intent.getIntExtra("PARENT_ID", -1)
        // May be null if the extra is absent; configureView shows it as the screen title, so it
        // has to be read before that call.
        parentAssignmentName = intent.getStringExtra("NAME_ASSIGNMENT")
        configureView()
        // Must run before the size check below, because localList only exists after this call.
        fetchDataSet()

        // An empty list, meaning no tour with a checklist under this parent, shows the
        // no-assignment notice instead of a list; the back button is wired in both cases.
        if (localList.size > 0) {
            DataSetList.layoutManager = LinearLayoutManager(this)
            DataSetList.addItemDecoration(
                RecycleViewItemDecorationUtility(
                    0,
                    0
                )
            )
            // The adapter gets the activity as its click delegate, so taps on rows end up in
            // dataSetOnClickListener.
            dataSetAdapter = DataSetChildrenViewAdapter(this)
            DataSetList.adapter = dataSetAdapter
            dataSetAdapter?.updateDataSet(localList)
        } else {
            val body = getString(R.string.dataset_alertBody_no_assignment)
            val title = getString(R.string.DataSet_alertTitle_notice)
            alertDialogHelper!!.alertMessage(this, body, title)
        }

        buttonBackDataSet.setOnClickListener { finish() }
    }

    // UI view einstellen
    private fun configureView(){
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        dataSetLayout.setBackgroundColor(configurationModules.colors.c1)
        labelDataSet.textColor = configurationModules.colors.c4
        labelDataSet.text = parentAssignmentName
        buttonBackDataSet.setBackgroundColor(configurationModules.colors.c2)
    }

    // Liste der Datensätze zum Eltern-Eintrag aufbauen
    private fun fetchDataSet() {
        localList = ArrayList()
        // Scaled once to 100 by 100 pixels and attached only to locked entries; unlocked entries
        // are built without it.
        val logo = ThumbnailUtils.extractThumbnail(
            configurationModules.logo,
            100, 100
        )
        // The stored index is the position in the full tours list, not in localList, and is later
        // passed on as POSITION. Example: tours with parentId 5, 7, 5 and parentID 5 give two
        // entries with index 0 and 2.
        jsonFile?.tours?.forEachIndexed { index, tour ->
            if (tour.checklist != null) {
                if (tour.parentId == parentID) {
                    // Only locked == 1 marks an entry as locked; any other value counts as
                    // unlocked.
                    if (tour.checklist.locked == 1) {
                        localList.add(DataSetModelView(index, tour, true, logo))
                    } else {
                        localList.add(DataSetModelView(index, tour, false))
                    }
                }
            }
        }
    }

    /**
     * Handles a tap in one of three ways. With checkout enabled and a checklist present, it goes
     * through the online status fetch. With checkout disabled and a checklist present, it opens
     * the station view directly. An entry without a checklist does nothing.
     */
    override fun dataSetOnClickListener(dataSetModelView: DataSetModelView) {
        debugFile.appendText("*******************  dataSetOnClickListener *******************\n")
        if (configurationModules.enabledModules.enableTourDataCheckout && dataSetModelView.tour.checklist != null) {
            debugFile.appendText("enableTourDataCheckout: " +
                    configurationModules.enabledModules.enableTourDataCheckout + "\n")
            // When offline, no request is made and the no-internet confirm dialog appears;
            // confirming opens the station view without refreshing the status.
            if (isConnected()) {
                debugFile.appendText("isConnected: true\n")
                showLoadingScreen(
                    "update Status",
                    color = configurationModules.colors.c2
                )

                val prefsDefault = PreferenceManager.getDefaultSharedPreferences(this)
                // A missing token or user name becomes an empty string, which is sent or put into
                // the path as is.
                val accessToken = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
                val userName = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
                val tourDataID = dataSetModelView.tour.tourDataId
                val checklistID = dataSetModelView.tour.checklist.checklistId

                // Example: base B, user u, tourDataId 12 and checklistId 3 give
                // B/web/v2/appconnect/stations/u/12/3 with newApi, and the same path without /v2
                // otherwise.
                val url = if  (newApi){
                    prefsDefault.getString(resources.getString(R.string.connection), "")!! +
                            "/web/v2/appconnect/stations/" + userName + "/" + tourDataID + "/" + checklistID
                } else {
                    prefsDefault.getString(resources.getString(R.string.connection), "")!! +
                            "/web/appconnect/stations/" + userName + "/" + tourDataID + "/" + checklistID
                }
                debugFile.appendText("******************* fetchLiveStatus *******************\n")
                WebService.fetchLiveStatus(this, url, accessToken, object :
                    WebService.FetchLiveStatusCallBack {
                    override fun fetchStatusSuccess(dataString: String) {
                        debugFile.appendText("******************* fetchStatusSuccess *******************\n")
                        // The loading screen is hidden first in both callbacks, so it disappears
                        // whether the request succeeds or fails.
                        this@DataSetChildrenViewActivity.hideLoadingScreen()
                        // The raw response string is saved under the tour data id and checklist id
                        // before StationViewActivity starts.
                        StatusDatabaseHelper.updateStatusForId(tourDataID, checklistID, dataString)
                        startActivity<StationViewActivity>(
                            "POSITION" to dataSetModelView.index,
                            "NAME_ASSIGNMENT" to dataSetModelView.tour.checklist.name
                        )
                    }

                    // On a request error the user can still open the station view by confirming;
                    // declining leaves them on this list.
                    override fun fetchStatusFailed(volleyError: VolleyError) {
                        debugFile.appendText("******************* fetchStatusFailed *******************\n")
                        this@DataSetChildrenViewActivity.hideLoadingScreen()
                        AlertDialogUtility(this@DataSetChildrenViewActivity).alertConfirmMessage(
                            R.string.noticeLabel,
                            R.string.dataset_alertBody_no_internet,
                            alertCallBack = object :
                                AlertDialogUtility.AlertCallBack {
                                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                                    if (confirm) {
                                        this@DataSetChildrenViewActivity.startActivity<StationViewActivity>(
                                            "POSITION" to dataSetModelView.index,
                                            "NAME_ASSIGNMENT" to dataSetModelView.tour.checklist.name
                                        )
                                    }
                                }
                            })
                    }
                })
            } else {
                debugFile.appendText("isConnected: false\n")
                AlertDialogUtility(this@DataSetChildrenViewActivity).alertConfirmMessage(
                    R.string.noticeLabel,
                    R.string.dataset_alertBody_no_internet,
                    alertCallBack = object :
                        AlertDialogUtility.AlertCallBack {
                        override fun confirmAlertOnBottomClick(confirm: Boolean) {
                            if (confirm) {
                                this@DataSetChildrenViewActivity.startActivity<StationViewActivity>(
                                    "POSITION" to dataSetModelView.index,
                                    "NAME_ASSIGNMENT" to dataSetModelView.tour.checklist.name
                                )
                            }
                        }
                    })
            }
        } else if (dataSetModelView.tour.checklist != null) {
            debugFile.appendText("enableTourDataCheckout: " +
                    configurationModules.enabledModules.enableTourDataCheckout + "\n")
            startActivity<StationViewActivity>(
                "POSITION" to dataSetModelView.index,
                "NAME_ASSIGNMENT" to dataSetModelView.tour.checklist.name
            )
        }

    }

    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
        // not Implemented
    }

}
