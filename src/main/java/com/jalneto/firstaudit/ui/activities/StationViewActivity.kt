package com.jalneto.firstaudit.ui.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.domain.model.StationModelView
import com.jalneto.firstaudit.domain.model.TodoModelView
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.CheckOutStatus
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FACheckoutData
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.Tour
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.jsonData
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.convertCalendarToString
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.hasSpecialCharacters
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.ui.adapters.StationOnClickListener
import com.jalneto.firstaudit.ui.adapters.StationViewAdapter
import com.jalneto.firstaudit.utility.AlertDialogHelper
import com.jalneto.firstaudit.utility.DelegateAlertDialog
import com.jalneto.firstaudit.utility.RecycleViewItemDecorationUtility
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.RealmConfigStore
import com.vicpin.krealmextensions.hasPrimaryKey
import com.vicpin.krealmextensions.initPk
import com.vicpin.krealmextensions.isAutoIncrementPK
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.querySorted
import com.vicpin.krealmextensions.realm
import com.vicpin.krealmextensions.save
import com.vicpin.krealmextensions.transaction
import io.realm.Realm
import io.realm.Sort
import kotlinx.android.synthetic.main.activity_station_view.*
import java.util.Calendar
import java.util.Locale

/**
 * Implements DelegateAlertDialog only to receive callbacks from alertDialogHelper, and
 * confirmOnClick ignores all of them.
 */
class StationViewActivity : AppCompatActivity(), DelegateAlertDialog {

    /**
     * Assigned only when the tour has at least one station. The search listener dereferences it
     * with !!, which is why that listener is registered only after this is set.
     */
    private var adapter: StationViewAdapter? = null

    /**
     * Scratch flag for onQueryTextChange. It is reset for each item before that item's slugs are
     * checked.
     */
    private var contain = false

    /**
     * Stations currently shown after searching. downloadAllAssignmentOnclick iterates this list,
     * so only stations matching the current query get assignments.
     */
    private val stationModelViewFilterList = ArrayList<StationModelView>()

    /**
     * Full station list built once in onCreate. Every search filters from this list, so clearing
     * the query restores all stations.
     */
    private val stationModelViewArray = ArrayList<StationModelView>()

    var todo: TodoModelView? = null

    private var parentAssignmentName: String? = ""

    /**
     * Kept so the download-all handler can reach the tour. It is null when neither intent extra
     * resolves to a tour.
     */
    private var actualTour: Tour? = null

    private var alertDialogHelper :AlertDialogHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_view)
        val calender = Calendar.getInstance()
        debugFile.appendText("*******************  ${calender.convertCalendarToString()} onCreate StationViewActivity *******************\n")

        alertDialogHelper = AlertDialogHelper(this)

        // Read before configureView, because configureView copies this value into
        // labelAssignmentName.
        parentAssignmentName = intent.getStringExtra("NAME_ASSIGNMENT")

        configureView()

        val tour = if (intent.hasExtra("todo")) {
            todo = intent.getParcelableExtra("todo")
            jsonData.tours.firstOrNull { it.id == todo?.tourId ?: -1 }
        } else {
            jsonData.tours.getOrNull(intent.getIntExtra("POSITION", -1))
        }

        actualTour = tour

        // The list, the search box wiring and both button handlers are set up only inside this
        // branch.
        if (tour != null) {
            val tmpModelView = generateList(tour)
            stationModelViewArray.clear()
            stationModelViewArray.addAll(tmpModelView)

            stationModelViewFilterList.clear()
            stationModelViewFilterList.addAll(stationModelViewArray)

            // With no stations, a notice dialog is shown instead. The adapter stays null and the
            // search listener is never registered.
            if (stationModelViewArray.size > 0) {
                RecyclerViewStation.layoutManager = LinearLayoutManager(this)
                RecyclerViewStation.addItemDecoration(RecycleViewItemDecorationUtility(0, 0))

                adapter = StationViewAdapter(object : StationOnClickListener {

                    override fun stationOnClick(station: StationModelView) {
                        // Decision order: if the checkout module is off, or the device is offline,
                        // the assignment is created directly. Otherwise the station needs a
                        // non-empty checkout value without special characters, and then the server
                        // decides.
                        if (configurationModules.enabledModules.enableTourDataCheckout) {

                            if (this@StationViewActivity.isConnected()) {

                                // statusDataValue was attached by row position in generateList.
                                // Rows beyond the stored checkout data have none and end in the
                                // "no column defined" message.
                                val checkoutValue = station.statusDataValue?.checkoutValue
                                if (checkoutValue != null && checkoutValue != "") {
                                    if (checkoutValue.hasSpecialCharacters()) {
                                        val alertDialog =
                                            AlertDialogUtility(this@StationViewActivity)
                                        alertDialog.showMessage(
                                            R.string.noticeLabel,
                                            R.string.station_alertBody_coloum_defined_has_special_characters,
                                        )
                                    } else {
                                        showLoadingScreen(
                                                "update Status",
                                                color = configurationModules.colors.c2)
                                        val preferences = PreferenceManager.getDefaultSharedPreferences(this@StationViewActivity)!!

                                        // Defaults to true, so the v2 path is used unless the
                                        // preference is switched off. Example of the result:
                                        // "<connection>/web/v2/appconnect/checkout/<username>/<tourDataId>/<checklistId>/<checkoutValue>".
                                        val connectWithAPI2 = preferences.getBoolean(this@StationViewActivity.resources.getString(R.string.connectWithAPI2Key), true)
                                        val token = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "")
                                        val username = sharedPrefs.getValue(sharedPrefs.keyUserName, "")

                                        val tourDataId = station.tourDataId
                                        val checklistId = station.checklistId

                                        val mURL: String = if (connectWithAPI2) {
                                            val url = preferences.getString(this@StationViewActivity.resources.getString(R.string.connection), "")!!
                                            "$url/web/v2/appconnect/checkout/$username/$tourDataId/$checklistId/$checkoutValue"
                                        } else {
                                            val url = preferences.getString(this@StationViewActivity.resources.getString(R.string.connection), "")!!
                                            "$url/web/appconnect/checkout/$username/$tourDataId/$checklistId/$checkoutValue"
                                        }

                                        WebService.checkAllowedToCheckoutStation(this@StationViewActivity, mURL, token, object : WebService.CheckAllowedToCheckoutStationCallBack {
                                            override fun fetchSuccess(checkOutStatus: CheckOutStatus) {
                                                hideLoadingScreen()
                                                // success 1 creates the assignment at once. success
                                                // 0 branches on the locally stored checkoutStatus:
                                                // "1" offers a forced checkout, "2" asks before
                                                // continuing. Any other combination only hides the
                                                // loading screen.
                                                if (checkOutStatus.success == 1) {
                                                    createAssignment(tour, station.index, todo)
                                                } else if (checkOutStatus.success == 0 && station.statusDataValue?.checkoutStatus == "1") {
                                                    // The stored date is read as epoch seconds. For
                                                    // example, "86400" becomes 86,400,000 ms and is
                                                    // formatted as dd.MM.yyyy. An absent value, or one
                                                    // that does not parse as an Int, gives an empty
                                                    // string in the message.
                                                    val checkoutDate = station.statusDataValue?.checkoutDate?.toIntOrNull()?.let {
                                                        val date = Calendar.getInstance(Locale.getDefault())
                                                        date.timeInMillis = it.toLong() * 1000
                                                        date.convertCalendarToString("dd.MM.yyyy")
                                                    } ?: ""
                                                    val alert = AlertDialogUtility(this@StationViewActivity)
                                                    val alertText = this@StationViewActivity.getString(R.string.station_alertBody_already_checkedOut, station.statusDataValue?.checkoutUsername, checkoutDate)
                                                    alert.alertConfirmMessage(
                                                        R.string.noticeLabel,
                                                        messageText = alertText,
                                                        alertCallBack = object : AlertDialogUtility.AlertCallBack {
                                                            override fun confirmAlertOnBottomClick(confirm: Boolean) {
                                                                if(confirm) {
                                                                    // The force request reuses the same checkout URL
                                                                    // with "/true" appended, and a success from it
                                                                    // creates the assignment regardless of the returned
                                                                    // status.
                                                                    val forceMUrl = "$mURL/true"
                                                                    showLoadingScreen(
                                                                            "update Status",
                                                                            color = configurationModules.colors.c2)
                                                                    WebService.forceCheckoutStation(this@StationViewActivity, forceMUrl, token, object : WebService.ForceCheckoutStationCallBack {
                                                                        override fun fetchSuccessForced(checkOutStatus: CheckOutStatus) {
                                                                            hideLoadingScreen()
                                                                            createAssignment(tour, station.index, todo)
                                                                        }

                                                                        override fun fetchFailedForced(volleyError: String) {
                                                                            hideLoadingScreen()
                                                                            val alertDialog = AlertDialogUtility(this@StationViewActivity)
                                                                            alertDialog.showMessage(R.string.noticeLabel,messageText = volleyError)
                                                                        }
                                                                    })
                                                                }
                                                            }
                                                        })
                                                } else if (checkOutStatus.success == 0 && station.statusDataValue?.checkoutStatus == "2") {
                                                    // The station was already uploaded. The assignment
                                                    // is created only if the user confirms, and
                                                    // declining leaves the user on this screen.
                                                    AlertDialogUtility(this@StationViewActivity).alertConfirmMessage(R.string.noticeLabel,
                                                            R.string.station_alertBody_already_uploaded,
                                                            alertCallBack = object : AlertDialogUtility.AlertCallBack {
                                                                override fun confirmAlertOnBottomClick(confirm: Boolean) {
                                                                    if (confirm) {
                                                                        createAssignment(tour, station.index, todo)
                                                                    }
                                                                }
                                                            })

                                                }

                                            }

                                            override fun fetchFailed(volleyError: String) {
                                                hideLoadingScreen()
                                                val alertDialog = AlertDialogUtility(this@StationViewActivity)
                                                alertDialog.showMessage(R.string.noticeLabel,messageText = volleyError)
                                            }
                                        })
                                    }
                                } else {
                                    val alertDialog = AlertDialogUtility(this@StationViewActivity)
                                    alertDialog.showMessage(R.string.noticeLabel, R.string.station_alertBody_no_coloum_defined)
                                }

                            } else {
                                // Offline taps skip the server check entirely and create the
                                // assignment directly.
                                createAssignment(tour, station.index, todo)
                            }
                        } else {
                            createAssignment(tour, station.index, todo)
                        }
                    }
                })

                RecyclerViewStation.adapter = adapter

                // Starts by showing the full list. The search listener is registered only after
                // this call, because its callback uses adapter!!.
                adapter!!.updateStation(stationModelViewArray)
                searchViewOnQueryTextListener()
            } else {
                alertDialogHelper!!.alertMessage(this, this.getString(R.string.station_alertBody_no_station),
                        this.getString(R.string.Station_alertTitle_notice))
            }

            buttonBackStation.setOnClickListener {
                finish()
            }

            buttonDownloadAllStation.setOnClickListener {
                // Disabled to block repeated taps. It is re-enabled only when no user record is
                // found, since every other path leaves for the dashboard.
                buttonDownloadAllStation.isEnabled = false
                showLoadingScreen(string(R.string.login_label_loading),
                        color = configurationModules.colors.c2)
                // The Handler uses the main thread's looper. The work therefore runs on the main
                // thread 1000 ms after the loading screen is requested.
                Handler().postDelayed(
                    {
                        downloadAllAssignmentOnclick()
                    },
                    1000
                )
            }
        }
    }


    override fun confirmOnClick(onClickButton: Int, confirm: Boolean, editText: String) {
    }

    private fun configureView() {
        // Locks the screen to portrait and applies the configured palette: c1 for background and
        // status bar, c2 for buttons, c4 for text, search background and border.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        changStatusBarColor(configurationModules.colors.c1)
        stationLayout.setBackgroundColor(configurationModules.colors.c1)

        labelAssignmentName.setTextColor(configurationModules.colors.c4)
        // The layout's own text stays unless the intent supplied a non-empty assignment name.
        parentAssignmentName?.let {
            if (!it.isNullOrEmpty()) {
                labelAssignmentName.text = it
            }
        }

        searchViewChooseAssignment.setBackgroundColor(configurationModules.colors.c4)
        buttonBackStation.setBackgroundColor(configurationModules.colors.c2)
        buttonDownloadAllStation.setBackgroundColor(configurationModules.colors.c2)

        val shape = GradientDrawable()

        shape.setColor(Color.WHITE)
        shape.setStroke(2, configurationModules.colors.c4)
        shape.cornerRadius = 15f

        searchViewChooseAssignment.background = shape

        // Opens the search field in expanded, non-iconified form, then drops the focus that
        // expanding gives it.
        searchViewChooseAssignment.isActivated = true
        searchViewChooseAssignment.onActionViewExpanded()
        searchViewChooseAssignment.isIconified = false
        searchViewChooseAssignment.clearFocus()
    }

    /**
     * Looks up the user by the stored username and appends the assignment built from the tour row
     * at index, then saves the user. If the user is missing or AssignmentHelper returns null,
     * nothing is stored, but navigation to the dashboard still happens.
     */
    internal fun createAssignment(tour: Tour, index: Int, todo: TodoModelView?) {
        val username = sharedPrefs.getValue(sharedPrefs.keyUserName, "")

        val user = FAUser().queryFirst { equalTo("username", username) }

        user?.let { safeUser: FAUser ->
            val assignment = AssignmentHelper.createAssignment(tour, index)
            assignment?.let {
                safeUser.faAssignment.add(it)
                safeUser.save()

                // Check Todo
                todo?.let {
                    var label = ""
                    assignment.faSlugs
                        .forEachIndexed { index, slug ->
                            if (index == 3) {
                                label += slug.name
                            } else if (index < 3 && slug.name != "") {
                                label += slug.name
                                if (assignment.faSlugs.size > index + 1) {
                                    val slug =
                                        assignment.faSlugs[index + 1]?.name ?: ""
                                    if (slug != "") {
                                        label += " | "
                                    }
                                }
                            }
                        }

                    val todoObject = FATodo().queryFirst { equalTo("todoId", todo.id) } ?: FATodo()
                    todoObject.todoId = todo.id
                    todoObject.description = todo.description
                    todoObject.station = label
                    todoObject.username = todo.username
                    todoObject.tourId = todo.tourId
                    todoObject.period = todo.todoPeriod.period
                    todoObject.state = TodoState.NEW.state
                    todoObject.todoAt = todo.todoCalender.time
                    todoObject.todoAssignments?.add(assignment)
                    todoObject.createOrUpdate()
                }
            }
        }

        // CLEAR_TOP plus SINGLE_TOP returns to an existing DashboardActivity, finishing the
        // activities above it, including this one, instead of stacking a new dashboard.
        val intent = Intent(this@StationViewActivity, DashboardActivity::class.java)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.addFlags(flags)
        startActivity(intent)
    }

    private fun searchViewOnQueryTextListener() {
        searchViewChooseAssignment.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // An item is kept when any of its slugs contains the query, compared in lower case
                // with the default locale. Example: "ab" matches a slug "Lab 1". An empty query
                // keeps every item that has at least one slug.
                val filteredList = ArrayList<StationModelView>()
                for (item in stationModelViewArray) {
                    contain = false

                    //fetch data to check if a slug contain the char
                    for (station in item.slugs.filter { it.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault())) }) {
                        contain = true
                    }
                    if (contain) {
                        filteredList.add(item)
                    }
                }
                stationModelViewFilterList.clear()
                stationModelViewFilterList.addAll(filteredList)
                adapter!!.updateStation(stationModelViewFilterList)
                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            // Filtering already happens on every text change, so submit adds nothing.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
    }

    private fun downloadAllAssignmentOnclick() {

        // The button that triggers this is wired only when onCreate resolved a tour, so actualTour
        // is set on that path.
        val tour = actualTour ?: return

        val username = sharedPrefs.getValue(sharedPrefs.keyUserName, "")

        // Without a user record, the loading screen is hidden and the button re-enabled so the
        // user can try again.
        val user = FAUser().queryFirst { equalTo("username", username) } ?: return run {
            hideLoadingScreen()
            buttonDownloadAllStation.isEnabled = true
        }

        // Uses the filtered list, so a search narrows the download to the matching stations. Rows
        // for which AssignmentHelper returns null are skipped.
        for (item in stationModelViewFilterList) {
            val assignment = AssignmentHelper.createAssignment(tour, item.index)
            assignment?.let {
                user.faAssignment.add(it)
            }
        }

        // This is the user's whole assignment list, earlier entries included. So the count check
        // also passes when no new assignment was created, and every entry is written below.
        val newAssignment = user.faAssignment

        if (newAssignment.count() > 0) {
            // Uses the Realm configuration registered for FAAssignment if there is one, otherwise
            // the default Realm.
            val config = RealmConfigStore.fetchConfiguration(FAAssignment::class.java)

            val realm: Realm = config?.realm() ?: Realm.getDefaultInstance()

            realm.transaction {
                // When the assignments use an auto-increment key, primary keys are assigned to the
                // list inside the same transaction before copying.
                if (newAssignment.first().isAutoIncrementPK()) {
                    newAssignment.initPk(it)
                }

                // Entries with a primary key are upserted, and the others are inserted as new
                // objects. The user is then upserted so its link list is stored too.
                newAssignment.forEach {
                    if (it.hasPrimaryKey(realm)) {
                        realm.copyToRealmOrUpdate(it)
                    } else {
                        realm.copyToRealm(it)
                    }
                }
                realm.copyToRealmOrUpdate(user)
            }
        }

        // Navigates to the dashboard whether or not any assignment was written.
        val intent = Intent(this, DashboardActivity::class.java)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.addFlags(flags)
        startActivity(intent)
    }

    /**
     * Builds one model per row of tour.data, keeping the row position as index. That index is what
     * AssignmentHelper.createAssignment later receives.
     */
    private fun generateList(tour: Tour) : ArrayList<StationModelView> {
        val list = ArrayList<StationModelView>()

        var statusData = emptyList<FACheckoutData>()

        if (configurationModules.enabledModules.enableTourDataCheckout && tour.checklist != null) {
            // Checkout records for this tour data and checklist, sorted by index. They are paired
            // with rows purely by position: row i gets record i.
            statusData = FACheckoutData().querySorted("index",  Sort.ASCENDING) {
                equalTo("tourDataId", tour.tourDataId)
                equalTo("checklistId", tour.checklist!!.checklistId)
            }
        }

        tour.data.forEachIndexed { index, station ->
            val slugs = ArrayList<String>()
            // Each row is a collection of maps, and every map value becomes one slug in iteration
            // order. All slugs are kept for searching, even those not used in the label.
            station.forEach {
                it.forEach {
                    slugs.add(it.value)
                }
            }
            var label = ""
            // The label joins the first five slugs. Example: ["A","B","C","D","E","F"] gives "A |
            // B | C | D | E", because index 4 ends the loop. ["A","B","C"] gives "A | B | C | ",
            // and removeSuffix then trims the trailing separator.
            run loop@ {
                slugs.forEachIndexed { index, slug ->
                    if (index == 4) {
                        label += slug
                        return@loop
                    } else {
                        label += slug + " | "
                    }
                }
            }
            val model = StationModelView(label.removeSuffix(" | "), slugs, index)
            if (configurationModules.enabledModules.enableTourDataCheckout && tour.checklist != null) {
                model.tourDataId = tour.tourDataId
                model.checklistId = tour.checklist!!.checklistId
                // Rows past the end of the checkout records get no status, so tapping them shows
                // the "no column defined" message.
                if (statusData.size > index) {
                    model.statusDataValue = statusData[index]
                }
            }
            list.add(model)
        }
        return list
    }
}
