/*
 * Lists the stations of a collaborative tour fetched from the server, filters them by slug text,
 * and checks the assignment of a tapped station out onto the device. onResume requests the station
 * JSON, and initialStationsFrom turns it into model views kept in a full list and a filtered list
 * that feed the adapter. A tap is routed by station state either to a message or to
 * checkOutAssignmentFor, which stores the received assignment under the logged-in FAUser.
 * downloadAllImageFor then saves the signatures and starts downloadImage, which fetches images one
 * after another and finally calls checkOutCompleted. checkOutCompleted confirms with the server
 * and either marks the assignment checked out and returns to the dashboard, or deletes the local
 * copy.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.domain.model.CollaborativeStationModelView
import com.jalneto.firstaudit.dpModel.CollaborativeAssignmentMapper
import com.jalneto.firstaudit.dpModel.CollaborativeCheckInOutCompletedMapper
import com.jalneto.firstaudit.dpModel.CollaborativeStation
import com.jalneto.firstaudit.dpModel.CollaborativeStationsMapper
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.cascadeDelete
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.*
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.AlertDialogUtility.AlertCallBack
import com.jalneto.firstaudit.helper.AssignmentHelper
import com.jalneto.firstaudit.helper.DebugHelper
import com.jalneto.firstaudit.helper.ImageHelper
import com.jalneto.firstaudit.ui.adapters.CollaborativeStationsAdapter
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import com.jalneto.firstaudit.utility.WebService
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import kotlinx.android.synthetic.main.activity_collaborative_stations.*
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textColor
import java.io.FileOutputStream
import java.util.Locale

/**
 * The adapter is built with this activity as its click listener, so every row tap ends in
 * collaborativeStationOnClick.
 */
class CollaborativeStationsActivity : AppCompatActivity(), CollaborativeStationsAdapter.CollaborativeStationsOnClickListener
{

    companion object
    {
        /**
         * Call this to launch this Activity
         */
        fun launch(context: Context, tourId: Int)
        {
            // The extra key "tourId" must match the key that onCreate and onResume read back.
            val intent = Intent(context, CollaborativeStationsActivity::class.java)
            intent.putExtra("tourId", tourId)
            context.startActivity(intent)
        }

    }

    // After onCreate this holds the passed tour id, or -1 when the intent carried none, and
    // onResume finishes the activity in that case.
    private var tourId: Int? = null
    // Rows currently shown while searching; it is always rebuilt from stationModelViewArray, so a
    // shorter query can bring back stations an earlier query hid.
    private var stationModelViewFilterList: ArrayList<CollaborativeStationModelView> = arrayListOf()
    // Every station parsed from the last server response, in server order, and the source for each
    // search.
    private var stationModelViewArray: ArrayList<CollaborativeStationModelView> = arrayListOf()

    // The lazy delegate does not synchronize, so the adapter must only be created and used from
    // the UI thread.
    private val stationsAdapter by lazy(LazyThreadSafetyMode.NONE)
    {
        CollaborativeStationsAdapter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collaborative_stations)

        // -1 is the default when the extra is missing, which onResume treats as no tour.
        tourId = intent.getIntExtra("tourId", -1)
        buttonBackCollaborativeStation.setOnClickListener()
        {
            finish()
        }

        initView()
    }

    override fun onResume()
    {
        super.onResume()

        // only fetch the stations when a tour id was passed
        if (intent.hasExtra("tourId") && (tourId == null || tourId != -1))
        {
            showLoadingScreen("fetch station", color = configurationModules.colors.c2)

            // Falls back to an empty token when none is stored, and the request is still sent.
            val bearer = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
            // The base URL is read from the default preferences under the key "URL".
            val url = "${PreferenceManager.getDefaultSharedPreferences(this).getString("URL", "")}/web/v2/appconnect/getStations/$tourId"

            debugFile.appendText("******************* fetchCollaborativeStations *******************\n")
            WebService.fetchCollaborative(context = this, serverLink = url, accessToken = bearer, callBack = object : WebService.CollaborativeCallback
            {
                override fun onSuccess(dataString: String)
                {
                    // The loading screen is hidden before parsing, so any error dialog from
                    // initialStationsFrom shows over the list.
                    hideLoadingScreen()
                    initialStationsFrom(dataString)
                }

                override fun onFailed(volleyError: VolleyError)
                {
                    // A network failure shows no message, and the list from the previous fetch
                    // stays on screen.
                    hideLoadingScreen()
                }

            })

        } else
        {
            finish()
        }
    }

    // The adapter is reattached on each publish, which also covers the first call after the
    // RecyclerView was set up in initView.
    private fun publishData(data: MutableList<CollaborativeStationModelView>)
    {
        stationsAdapter.setList(data)
        RecyclerViewCollaborativeStation.adapter = stationsAdapter
    }

    private fun initView()
    {
        // Locks the screen to portrait, so rotation never recreates the activity and triggers a
        // new fetch.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // setup recycler view
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        RecyclerViewCollaborativeStation.layoutManager = linearLayoutManager

        changStatusBarColor(configurationModules.colors.c1)
        collaborativeStationLayout.setBackgroundColor(configurationModules.colors.c1)
        labelCollaborativeAssignment.textColor = configurationModules.colors.c4
        searchViewChooseCollaborativeAssignment.setBackgroundColor(configurationModules.colors.c4)

        buttonBackCollaborativeStation.setBackgroundColor(configurationModules.colors.c2)

        // Adding Background Drawable.
        val searchLayout = GradientDrawable()
        searchLayout.setColor(Color.WHITE)
        searchLayout.setStroke(2, configurationModules.colors.c4)
        searchLayout.cornerRadius = 15f
        searchViewChooseCollaborativeAssignment.backgroundDrawable = searchLayout

        // Show SearchView Text Field
        searchViewChooseCollaborativeAssignment.isActivated = true

        // Expand SearchView
        searchViewChooseCollaborativeAssignment.onActionViewExpanded()

        // Keep SearchView expanded
        searchViewChooseCollaborativeAssignment.isIconified = false

        // Clear Focus.
        searchViewChooseCollaborativeAssignment.clearFocus()

        // listen to search view
        searchViewOnQueryTextListener()
    }

    // Parses the getStations response into model views. Both lists are cleared first, so a refresh
    // replaces rows instead of appending them. When success is false, or the JSON cannot be
    // parsed, the lists stay empty and an empty list is still published. Only JsonSyntaxException
    // is caught here.
    private fun initialStationsFrom(data: String)
    {
        try
        {
            stationModelViewArray.clear()
            stationModelViewFilterList.clear()

            val stationsMapper: CollaborativeStationsMapper = Gson().fromJson(data, CollaborativeStationsMapper::class.java)

            if (stationsMapper.success)
            {

                for (station in stationsMapper.stations)
                {
                    // Flattens the nested slug lists into one list of slug values, keeping their
                    // order.
                    val text = mutableListOf<String>()
                    station.slugs.forEach {
                        it.forEach { slug ->
                            text.add(slug.value)
                        }
                    }

                    var finishText = ""

                    // join at most five texts
                    for ((index, s) in text.withIndex())
                    {
                        if (index != 4)
                        {
                            finishText += (s + " | ")
                        } else
                        {
                            finishText += s
                            break
                        }
                    }

                    // Maps the station state to a status colour and icon. States 2 and 5 share the
                    // pause icon with different colours, and any state outside 1 to 6 gets a green
                    // down arrow.
                    val icon = when (station.state)
                    {
                        1 -> Pair(color(R.color.Green), R.drawable.ic_colabicon_circle)
                        2 -> Pair(color(R.color.Yellow), R.drawable.ic_colabicon_pause)
                        3 -> Pair(color(R.color.Blue), R.drawable.ic_colabicon_arrowright)
                        4 -> Pair(color(R.color.Orange), R.drawable.ic_colabicon_square)
                        5 -> Pair(color(R.color.HintRed), R.drawable.ic_colabicon_pause)
                        6 -> Pair(color(R.color.Indigo), R.drawable.ic_colabicon_triangle)
                        else -> Pair(color(R.color.Green), R.drawable.ic_colabicon_arrowdown)
                    }

                    val modelView = CollaborativeStationModelView(details = finishText, station = station, statusLightsColor = icon)
                    stationModelViewArray.add(modelView)
                    stationModelViewFilterList.add(modelView)
                }
            } else
            {
                // The notice text is chosen from the server status code.
                AlertDialogUtility(this).showMessage(R.string.noticeLabel, messageText = AssignmentHelper.getCollaborativeErrorMessageFor(this, stationsMapper.statusCode))
            }
        } catch (e: JsonSyntaxException)
        {
            Log.d("collaborative", e.toString())
            DebugHelper.writeExceptionError("isUploadImageCompleted", data, e.toString())
            hideLoadingScreen()
            // The dialog only offers to send the debug file, which is sent when the user confirms.
            AlertDialogUtility(this).alertConfirmMessage(title = R.string.connectionError, messageText = getString(R.string.connectionErrorSendEmailMessage), alertCallBack = object : AlertCallBack
            {
                override fun confirmAlertOnBottomClick(confirm: Boolean)
                {
                    if (confirm)
                    {
                        DebugHelper.sendDebugFile(this@CollaborativeStationsActivity, "error is Upload Image Completed", e.localizedMessage)
                    }
                }

            })

        }


        // Runs after both the success and the error branches, so the adapter always gets the full
        // list, even when it is empty.
        publishData(stationModelViewArray)
    }

    private fun searchViewOnQueryTextListener()
    {
        // Filters on every keystroke with a case-insensitive substring match, using the default
        // locale, against each slug value. Matching stations keep their original order.
        searchViewChooseCollaborativeAssignment.setOnQueryTextListener(object : SearchView.OnQueryTextListener
        {
            override fun onQueryTextChange(newText: String): Boolean
            {

                val searchResult: ArrayList<CollaborativeStationModelView> = arrayListOf()

                stationModelViewArray.forEach { modelView ->
                    run slugs@
                    {
                        modelView.station.slugs.forEach {
                            it.forEach { map ->
                                if (map.value.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault())))
                                {
                                    // return@slugs leaves the labelled run block, which ends both
                                    // inner loops, so a station with several matching slugs is
                                    // added only once.
                                    searchResult.add(modelView)
                                    // add each station only once
                                    return@slugs
                                }
                            }
                        }
                    }
                }

                stationModelViewFilterList.clear()
                stationModelViewFilterList.addAll(searchResult)
                stationsAdapter.setList(stationModelViewFilterList)

                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean
            {
                return false
            }
        })
    }

    // Routes a tap by state. State 5 asks to recreate when canRecreate is set and otherwise only
    // informs. State 2 names the auditor editing it. State 4 checks out, after confirming deletion
    // of a local copy if one exists. State 6 reports that the web app holds it. Any other state
    // checks out directly.
    override fun collaborativeStationOnClick(collaborativeStationModelView: CollaborativeStationModelView)
    {
        val station = collaborativeStationModelView.station

        if (station.state == 5 && station.canRecreate) // recreate assignment
        {
            AlertDialogUtility(this).alertConfirmMessage(title = R.string.noticeLabel, messageText = resources.getString(R.string.collaborative_alertBody_recreate_assignment, station.finishedDate, station.oldAuditor, station.oldAuditor),
                alertCallBack = object : AlertCallBack
                {
                    override fun confirmAlertOnBottomClick(confirm: Boolean)
                    {
                        // The checkout only starts after the user confirms; cancelling does
                        // nothing.
                        if (confirm) checkOutAssignmentFor(station)
                    }
                })

        } else if (station.state == 5 && !station.canRecreate) // can not recreate assignment
        {
            AlertDialogUtility(this).showMessage(R.string.noticeLabel, messageText = resources.getString(R.string.collaborative_alertBody_assignment_is_finished, station.finishedDate, station.oldAuditor))
        } else if (station.state == 2) // assignment is started
        {
            AlertDialogUtility(this).showMessage(R.string.noticeLabel, messageText = resources.getString(R.string.collaborative_alertBody_begin_edited, station.auditor?.firstname, station.auditor?.lastname))
        } else if (station.state == 4) // collaborative on dev station
        {
            if (station.assignmentId != "")
            {
                // if the assignment is not on the device we can check out directly
                val assignment = FAAssignment().queryFirst()
                {
                    equalTo("id", station.assignmentId)
                }

                assignment?.let {
                    AlertDialogUtility(this).alertConfirmMessage(R.string.noticeLabel, R.string.collaborative_alertBody_assignment_on_device, alertCallBack = object : AlertCallBack
                    {
                        override fun confirmAlertOnBottomClick(confirm: Boolean)
                        {
                            if (confirm)
                            {
                                // The local copy is deleted before the new checkout, so the
                                // assignment is not kept twice.
                                assignment.cascadeDelete()
                                checkOutAssignmentFor(station)
                            }
                        }
                    })

                } ?: run()
                {
                    // No local copy exists, so the checkout starts without asking.
                    checkOutAssignmentFor(station)
                }

            } else // new CheckOut
            {
                checkOutAssignmentFor(station)
            }
        }
        // hold by webApp
        else if (station.state == 6)
        {
            AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.collaborative_alertBody_assignment_hold_by_webapp)
        } else
        {
            checkOutAssignmentFor(station)
        }
    }

    /**
     * ask the server for the assignment of this station, remove the local files of its previous
     * assignment and store the new one for the logged in user
     */
    fun checkOutAssignmentFor(station: CollaborativeStation)
    {

        // Without a connection no request is sent, and only a no-internet notice is shown.
        if (isConnected())
        {
            showLoadingScreen(string(R.string.login_label_loading), string(R.string.downloadDateMessage), "", configurationModules.colors.c2)

            val assignmentId = station.assignmentId
            assignmentId?.let {
                if (it != "")
                {
                    // The local files of the previous assignment are removed before the request,
                    // so they are gone even if the checkout then fails.
                    removeDirectoryForAssignmentID(assignmentId)
                }
            }

            val bearer = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
            // The base URL comes from the preference key named by R.string.connection. For tour 12
            // and station 7 the path ends in /checkOutFor/12/7.
            val url = "${PreferenceManager.getDefaultSharedPreferences(this).getString(resources.getString(R.string.connection), "")!!}/web/v2/appconnect/checkOutFor/$tourId/${station.id}"
            debugFile.appendText("******************* fetchLiveStatus *******************\n")

            WebService.fetchCollaborative(context = this, serverLink = url, accessToken = bearer, callBack = object : WebService.CollaborativeCallback
            {
                override fun onSuccess(dataString: String)
                {
                    debugFile.appendText("******************* fetchStatusSuccess *******************\n")

                    try
                    {
                        val checkOutForMapper: CollaborativeAssignmentMapper = Gson().fromJson(dataString, CollaborativeAssignmentMapper::class.java)

                        // A checkout only goes ahead when the response reports success and also
                        // includes an assignment.
                        if (checkOutForMapper.success && checkOutForMapper.assignment != null) // assignment is available
                        {
                            val userFromDB = FAUser().queryFirst()
                            {
                                // The logged-in user is found by the username stored in shared
                                // preferences.
                                equalTo("username", sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String)
                            }

                            // without the FAUser of the logged in user the assignment cannot be saved
                            userFromDB?.let { user ->
                                // create assignment
                                val assignment = AssignmentHelper.createCollaborativeAssignment(checkOutForMapper.assignment)
                                // The assignment is appended to the user's list, and
                                // createOrUpdate persists the user together with it before the
                                // images are fetched.
                                user.faAssignment.add(assignment)
                                user.createOrUpdate()
                                downloadAllImageFor(assignment)
                            }

                        } else
                        {
                            hideLoadingScreen()
                            // The message is built from the status code and from the auditor in
                            // the response.
                            AlertDialogUtility(this@CollaborativeStationsActivity).showMessage(R.string.noticeLabel, messageText = AssignmentHelper.getCollaborativeErrorMessageFor(this@CollaborativeStationsActivity, checkOutForMapper.statusCode, checkOutForMapper.auditor))
                        }

                    } catch (e: JsonSyntaxException)
                    {
                        Log.d("collaborative", e.toString())
                        DebugHelper.writeExceptionError("checkOutAssignmentFor", dataString, e.toString())
                        hideLoadingScreen()

                        AlertDialogUtility(this@CollaborativeStationsActivity).alertConfirmMessage(title = R.string.connectionError, messageText = getString(R.string.connectionErrorSendEmailMessage), alertCallBack = object : AlertCallBack
                        {
                            override fun confirmAlertOnBottomClick(confirm: Boolean)
                            {
                                if (confirm)
                                    DebugHelper.sendDebugFile(this@CollaborativeStationsActivity, "error checkOut Assignment", e.localizedMessage)

                            }

                        })

                    }

                }

                override fun onFailed(volleyError: VolleyError)
                {
                    hideLoadingScreen()
                }

            })
        } else
        {
            debugFile.appendText("isConnected: false\n")
            AlertDialogUtility(this).showMessage(R.string.noticeLabel, R.string.collaborative_alertBody_no_internet)
        }

    }

    /**
     * Save the signatures and download every image for given assignment
     */
    fun downloadAllImageFor(assignment: FAAssignment)
    {
        saveSignature(assignment)

        val referenceImages = arrayListOf<FAImage>()

        assignment.faChecklist?.faQuestions?.forEach()
        { question ->

            if (question.globalSignature != "")
            {
                val globalSignatureBitmap = ImageHelper.base64ToBitmap(question.globalSignature)
                // The field changes from base64 data to the path of the saved PNG, and the
                // question is saved at once so the path is persisted.
                question.globalSignature = saveSignature(assignmentId = assignment.id, signatureName = "globalSignature.png", bitmap = globalSignatureBitmap, isGlobal = true).absolutePath
                question.save()
            }

            // get images from only first answer
            question.faAnswers.firstOrNull()?.faImage?.forEach { image ->
                image.imageUrl?.let()
                {
                    if (it.isUrlValid())
                    {
                        referenceImages.add(image)
                    } else
                    {
                        Log.d("Collaborative", "download image error url: $it")
                    }

                }

            }
        }

        loadingScreenChangInfo(statusMessage = "download images", progressText = "0%")

        // imageCount stays at the starting total, so progress keeps its denominator while the list
        // shrinks.
        downloadImage(assignment = assignment, imagesToDownloadArray = referenceImages, imageCount = referenceImages.count())
    }

    /**
     * Using recursive method to wait for download event to finish, then download next image
     */
    fun downloadImage(assignment: FAAssignment, imagesToDownloadArray: ArrayList<FAImage>, imageCount: Int)
    {
        val bearer = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String

        if (imagesToDownloadArray.count() > 0)
        {
            // Passes the count already taken off the list to getPercentage with the total; with 4
            // images and 3 left, 1 of 4 is passed.
            loadingScreenChangProgress((imageCount - imagesToDownloadArray.count()).getPercentage(imageCount))

            // The list is shared by every call in the chain and shrinks by one each time, which is
            // what ends the recursion.
            val image = imagesToDownloadArray.removeFirstOrNull()
            image?.imageUrl?.let()
            {
                AttachmentDownloaderWebService.collaborativeDownloadImage(imageUrl = it, accessToken = bearer, callBack = object : AttachmentDownloaderWebService.CollaborativeDownloaderCallBack
                {

                    override fun fetchSuccess(data: ByteArray)
                    {
                        // The file is named after the last URL segment, so ".../img/abc.jpg" is
                        // stored as abc.jpg under the assignment id.
                        val imageName = it.substringAfterLast("/")
                        val imageFile = imageFile(assignment.id, imageName)

                        try
                        {
                            Log.d("Collaborative", "download image success")

                            val fos = FileOutputStream(imageFile)
                            // use closes the stream even if the write throws.
                            fos.use { it.write(data) }
                            // The image only points to the local file after a successful write;
                            // when the write fails, the path stays unchanged and the chain moves
                            // on.
                            image.path = imageFile.absolutePath
                            image.createOrUpdate()
                        } catch (e: Exception)
                        {
                            DebugHelper.writeExceptionError("collaborativeDownloadImage", "", "UNABLE TO Save Attachment FILE: termsUrl, $it, $e")
                            Log.d("Collaborative", "UNABLE TO Save Attachment FILE: termsUrl, $it, $e")
                        }
                        downloadImage(assignment, imagesToDownloadArray, imageCount)
                    }

                    override fun fetchFailed(errorString: String)
                    {
                        downloadImage(assignment, imagesToDownloadArray, imageCount)
                    }
                })
            }

        } else
        {
            loadingScreenChangProgress(progressText = "100%")
            checkOutCompleted(assignment)
        }
    }

    // Writes signature1 as userSignature.png and signature2 as contactSignature.png, replacing
    // each base64 field with the file path. An empty field is left untouched. The assignment is
    // saved once at the end, after both fields have been handled.
    private fun saveSignature(assignment: FAAssignment)
    {
        if (assignment.signature1 != "")
        {
            val userBitmap = ImageHelper.base64ToBitmap(assignment.signature1!!)
            assignment.signature1 = saveSignature(assignmentId = assignment.id, signatureName = "userSignature.png", bitmap = userBitmap).absolutePath
        }
        if (assignment.signature2 != "")
        {
            val contactHeader = assignment.contact_header
            val contactName = assignment.contact_name

            // put the contact name into the slug named by the contact header
            if (!contactHeader.isNullOrEmpty() && contactName!!.isNotEmpty())
            {
                // Copies the contact name into the slug whose name matches contact_header,
                // ignoring case; nothing changes if no slug matches.
                assignment.faSlugs.find { it.slug.equals(assignment.contact_header, true) }?.name = contactName
            }

            val contactBitmap = ImageHelper.base64ToBitmap(assignment.signature2!!)
            assignment.signature2 = saveSignature(assignmentId = assignment.id, signatureName = "contactSignature.png", bitmap = contactBitmap).absolutePath
        }

        assignment.save()
    }

    // Final step of a checkout: asks the server to confirm the checked-out assignment. On success
    // the assignment is marked isCheckedOut. On refusal the local assignment and its data are
    // deleted, so it is not kept half checked out.
    private fun checkOutCompleted(assignment: FAAssignment)
    {
        loadingScreenChangStatus("complete CheckOut")

        val bearer = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "") as String
        // The base URL comes from App.prefsDefault under the connection key, and the assignment id
        // is added as the last path segment.
        val url = "${App.prefsDefault?.getString(string(R.string.connection), "")!!}/web/v2/appconnect/checkOutCompleted/${assignment.id}"
        WebService.fetchCollaborative(context = this, serverLink = url, accessToken = bearer, callBack = object : WebService.CollaborativeCallback
        {

            override fun onSuccess(dataString: String)
            {
                try
                {
                    val completedModel: CollaborativeCheckInOutCompletedMapper =
                        Gson().fromJson(dataString, CollaborativeCheckInOutCompletedMapper::class.java)

                    if (completedModel.success)
                    {
                        assignment.isCheckedOut = true
                        assignment.save()
                        hideLoadingScreen()

                        // back to the dashboard
                        startActivity(intentFor<DashboardActivity>().apply()
                        {
                            // CLEAR_TOP with SINGLE_TOP reuses a dashboard already in the back
                            // stack and closes the activities above it, including this one.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        })
                    } else
                    {
                        hideLoadingScreen()
                        // Deletes the stored assignment because the server did not confirm the
                        // checkout.
                        assignment.cascadeDelete()
                        AlertDialogUtility(this@CollaborativeStationsActivity).showMessage(R.string.noticeLabel, messageText = AssignmentHelper.getCollaborativeErrorMessageFor(this@CollaborativeStationsActivity, completedModel.statusCode, completedModel.auditor))
                    }

                } catch (e: JsonSyntaxException)
                {
                    Log.d("collaborative", e.toString())
                    DebugHelper.writeExceptionError("isUploadImageCompleted", dataString, e.toString())
                    hideLoadingScreen()
                    AlertDialogUtility(this@CollaborativeStationsActivity).alertConfirmMessage(title = R.string.connectionError, messageText = getString(R.string.connectionErrorSendEmailMessage), alertCallBack = object : AlertCallBack
                    {
                        override fun confirmAlertOnBottomClick(confirm: Boolean)
                        {
                            if (confirm)
                            {
                                DebugHelper.sendDebugFile(this@CollaborativeStationsActivity, "error check Out Completed", e.localizedMessage)
                            }
                        }

                    })

                }
            }

            override fun onFailed(volleyError: VolleyError)
            {
                // On a network failure only the loading screen is hidden. The assignment stays
                // stored with isCheckedOut unchanged.
                hideLoadingScreen()
            }

        })
    }

}
