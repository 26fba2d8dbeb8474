/*
 * Sits between the edit-checklist activity and its interactor: adapter clicks and screen results
 * arrive here, and most are first sent through interactor.isQuestionEditable together with a small
 * action object that holds this presenter. Edits then go to interactor methods whose results come
 * back as lists of changed, inserted and deleted components, which updateView applies to the bound
 * view. The assignment id and required-questions flag set in onViewCreated are reused by later
 * interactor calls, so onViewCreated has to run before any other action. View updates are
 * null-safe, so they are dropped after unbindView, which also stops a pending location request.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.questionsSnackbar.QuestionSnackBar
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import java.io.File

/**
 * Class responsible for intermediate between view and interactor.
 */

class EditChecklistPresenter(internal val activity: EditChecklistActivity,
                             internal val router: EditChecklistContract.Router,
                             internal val interactor: EditChecklistInteractor) : EditChecklistContract.Presenter, EditChecklistAdapter.EditCheckListOnItemClickListener {

    /**
     * Null before bindView and after unbindView; every call on it goes through a safe call for
     * that reason.
     */
    internal var view: EditChecklistContract.View? = null
    /**
     * Empty until onViewCreated stores it; it is then passed to each interactor call that needs
     * the assignment.
     */
    internal var assignmentId: String = ""
    /**
     * Passed to questionChange and collapseHeader when components are rebuilt; finalizeChecklist
     * sets it to true when required questions are still open and to false when finalizing
     * succeeds.
     */
    internal var isRequiredQuestions = false
    /**
     * hideSnackBar dismisses it only when it is set and currently shown; many actions call
     * hideSnackBar first so it does not stay over a new edit.
     */
    internal var questionSnackBar: QuestionSnackBar? = null
    /** Removes the last location request's updates; run when the view is unbound. */
    private var removeLocationUpdates: (() -> Unit)? = null

    override fun bindView(view: EditChecklistContract.View) {
        this.view = view
    }

    override fun unbindView() {
        this.view = null
        // Cancels the fused location callback so a fix that arrives later does not trigger a
        // question change; the lambda exists only after a request was actually made.
        removeLocationUpdates?.invoke()
    }

    override fun onViewCreated(assignmentId: String, isRequiredQuestions: Boolean) {
        this.assignmentId = assignmentId
        this.isRequiredQuestions = isRequiredQuestions
        // With no questions for the assignment, a notice is shown instead of loading components.
        if (interactor.getQuestionsCount(assignmentId) > 0) {
            interactor.getQuestionsComponent(assignmentId, isRequiredQuestions) {
                this.view?.publishData(it)
            }
        } else {
            alert(R.string.EditChecklist_alertTitle_notice, R.string.station_alertBody_no_station)
        }
    }

    override fun onBackClicked() {
        router.finish()
    }

    override fun hideSnackBar() {
        questionSnackBar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
    }

    override fun finalizeChecklist() {
        hideSnackBar()
        // Finalizing is allowed only when the assignment state equals "inbearbeitung", compared
        // ignoring case; any other state only shows the notice.
        if (interactor.getAssignmentState(assignmentId).equals("inbearbeitung", true)) {
            interactor.finalizeChecklist(assignmentId) { changedComponents, questionDescriptionsTxt, isRequiredQuestions ->
                if (isRequiredQuestions) {
                    this.isRequiredQuestions = true
                    updateView(changedComponents, null, null)
                    AlertDialogUtility(activity).showMessage(
                            title = R.string.requiredQuestionTitle,
                            messageText = activity.resources.getString(R.string.requiredQuestionMessage) + "\n" + questionDescriptionsTxt,
                            alertCallBack = FinalizeChecklistCallback(this)
                    )
                } else {
                    this.isRequiredQuestions = false
                    router.finishChecklist(assignmentId)
                }
            }
        } else {
            alert(R.string.EditChecklist_alertTitle_notice, R.string.station_alertBody_no_station)
        }
    }

    override fun questionChange(item: ChangeComponent) {
        hideSnackBar()
        // The item goes to QuestionChangeAction along with this presenter, so what happens next
        // depends on the result of the editability check.
        interactor.isQuestionEditable(item.questionId, QuestionChangeAction(item, this))
    }

    /**
     * Sends the change with the current assignment id and required flag; the signature bitmap is
     * passed through unchanged, and the result is applied by updateView.
     */
    internal fun changeQuestion(item: ChangeComponent, globalSignatureBitmap: Bitmap?) {
        interactor.questionChange(assignmentId, globalSignatureBitmap, isRequiredQuestions, item) { changedComponents, insertedComponents, deletedComponents ->
            updateView(changedComponents, insertedComponents, deletedComponents)
        }
    }

    override fun commentaryChange(item: ChangeComponent) {
        interactor.isQuestionEditable(item.questionId, CommentaryEditableCheck(item, this))
    }

    override fun collapseHeader(item: QuestionDescriptionViewType) {
        hideSnackBar()
        interactor.collapseHeader(assignmentId, isRequiredQuestions, item) { changedComponents, insertedComponents, deletedComponents ->
            updateView(changedComponents, insertedComponents, deletedComponents)
        }
    }

    override fun openAttachment(item: UtilitiesViewType) {
        // infoBox is used as a local file path; an existing file opens at once, otherwise it is
        // downloaded, but only when the device is connected.
        val file = File(item.data().infoBox)
        if (file.exists()) {
            view?.openAttachment(file)
        } else {
            if (activity.isConnected()) {
                this.view?.showLoading(activity.string(R.string.login_label_loading))
                // The success lambda receives a path whose file is checked again before opening;
                // the failure lambda receives a message resource id. The loading indicator is
                // hidden on both paths.
                interactor.getAttachment(activity, assignmentId, item, {
                    this.view?.hideLoading()
                    val pdfFile = File(it)
                    if (pdfFile.exists()) {
                        this.view?.openAttachment(pdfFile)
                    } else {
                        alert(R.string.noticeLabel, R.string.alertAttachmentNotFound)
                    }
                }, {
                    this.view?.hideLoading()
                    alert(R.string.noticeLabel, it)
                })
            } else {
                alert(R.string.EditChecklist_alertTitle_notice, R.string.assignmentDetail_alertBody_noConnection)
            }
        }
    }

    override fun expandEditText(item: ViewType<*>) {
        hideSnackBar()
        interactor.isQuestionEditable(item.questionID(), ExpandEditTextCheck(item, this))
    }

    override fun scanQRCode(item: ViewType<*>) {
        hideSnackBar()
        interactor.isQuestionEditable(item.questionID(), ScanQRCodeAction(item, this))
    }

    override fun onScanBarCodeSuccess(questionId: String, answerId: String, barCode: String) {
        Log.d("changeQuestion", "questionId: $questionId, answerId:$answerId, barCode:$barCode")
        // A result with an empty question or answer id has no target and is ignored.
        if (questionId != "" && answerId != "") {
            questionChange(ChangeComponent(questionId = questionId, componentId = answerId, change = barCode))
        }
    }

    override fun datetimeAnswer(item: TextAnswerViewType) {
        interactor.isQuestionEditable(item.questionID(), DatetimeEditableCheck(item, this))
    }

    override fun onExpandTextResult(questionId: String, answerId: String, commentaryId: String) {
        Log.d("changeQuestion", "questionId: $questionId, answerId:$answerId, commentaryId:$commentaryId")
        // Both ids set means an answer change with empty change text; otherwise the commentary id
        // is used, e.g. ("q1", "", "c1") becomes a commentary change on "c1".
        if (questionId != "" && answerId != "") {
            questionChange(ChangeComponent(questionId = questionId, componentId = answerId, change = ""))
        } else {
            commentaryChange(ChangeComponent(questionId = questionId, componentId = commentaryId, change = ""))
        }
    }

    override fun onTackImageSuccess(questionId: String) {
        // An empty question id is ignored; otherwise a commentary change with empty component and
        // change is sent for that question.
        if (questionId != "") {
            commentaryChange(ChangeComponent(questionId = questionId, componentId = "", change = ""))
        }
    }

    override fun editBasicDropdownQuestion(item: TextAnswerViewType) {
        interactor.isQuestionEditable(item.questionID(), BasicDropdownEditCheck(item, this))
    }

    override fun editDropdownQuestion(item: TextAnswerViewType) {
        interactor.isQuestionEditable(item.questionID(), DropdownEditCheck(item, this))
    }

    override fun deficiencyType(item: RevisorViewType) {
        interactor.isQuestionEditable(item.questionID(), DeficiencyTypeEditCheck(item, this))
    }

    override fun tackImageOnClick(item: ViewType<*>) {
        hideSnackBar()
        interactor.isQuestionEditable(item.questionID(), TackImageAction(item, this))
    }

    override fun addNeuQuestion() {
        // New components are inserted first, then the list scrolls to the first inserted position.
        interactor.addNeuQuestion(assignmentId) { insertedComponents, startIndex ->
            updateView(null, insertedComponents, null)
            this.view?.scrollAdapterTo(startIndex)
        }
    }

    override fun deleteQuestion(item: UtilitiesViewType) {
        hideSnackBar()
        // A dialog the utility is already showing is dismissed before the confirmation is opened.
        val utilities = AlertDialogUtility(activity)
        if (utilities.dialog?.isShowing == true) {
            utilities.dialog?.dismiss()
        }

        utilities.alertConfirmMessage(title = R.string.Dashboard_alertTitle_notice,
                messageText = activity.string(R.string.deleteQuestionAlertMessage),
                alertCallBack = object : AlertDialogUtility.AlertCallBack {
                    override fun confirmAlertOnBottomClick(confirm: Boolean) {
                        // Only a confirmed answer deletes; declining leaves the question
                        // untouched.
                        if (confirm) {
                            interactor.deleteQuestion(item, DeleteQuestionCallback(this@EditChecklistPresenter))
                        }
                    }
                })
    }

    override fun changeRevisor(item: RevisorViewType) {
        interactor.isQuestionEditable(item.questionID(), RevisorEditableCheck(item, this))
    }

    override fun changeRevisorDate(item: RevisorViewType) {
        interactor.isQuestionEditable(item.questionID(), RevisorDateEditableCheck(item, this))
    }

    override fun clearAnswer(item: ChangeComponent) {
        hideSnackBar()
        interactor.isQuestionEditable(item.questionId, ClearAnswerEditableCheck(item, this))
    }

    override fun getGeoCoordinates(item: TextAnswerViewType) {
        hideSnackBar()
        interactor.isQuestionEditable(item.questionID(), GetGeoCoordinatesAction(item, this))
    }

    override fun showDataFromPreviousChecklist() {
        interactor.getTourIdAndCheckListNameFor(assignmentId) { tourId, checkListName ->
            router.showDataFromBackend(tourId, checkListName)
        }
    }

    override fun showTranslation(item: QuestionDescriptionViewType) {
        // An empty translation gives a notice; otherwise the translation text is shown as the
        // message.
        if (item.data().translation == "") {
            alert(R.string.noticeLabel, R.string.noTranslationAlert)
        } else {
            alert(R.string.translationLabel, message = item.data().translation)
        }
    }


    //--------------------------------------------
    // region App Logic
    //--------------------------------------------


    internal fun updateView(changedComponents: List<UpdateComponent>?, insertedComponents: List<UpdateComponent>?, deletedComponents: ArrayList<ArrayList<Int>>?) {
        // Deletions are applied first, then changes, then insertions, each list in the order
        // given.
        if (deletedComponents != null) {
            for (deletedRang in deletedComponents) {
                Log.d("Viper", "deletedRang3: [${deletedRang.firstOrNull()}, ${deletedRang.lastOrNull()}]")
                // A range with several positions is removed as one block, e.g. [4, 5, 6] becomes
                // deleteComponents(4, 6, 3); a single entry removes one row, and an empty range is
                // skipped.
                if (deletedRang.size > 1) {
                    this.view?.deleteComponents(deletedRang.first(), deletedRang.last(), deletedRang.size)
                } else {
                    val pos = deletedRang.firstOrNull()
                    if (pos != null) {
                        this.view?.deleteComponent(pos)
                    }
                }
            }
        }

        if (changedComponents != null) {
            for (updateComponent in changedComponents) {
                // Several components are replaced as a block starting at startIndex; a single one
                // is replaced at startIndex; an empty list does nothing.
                if (updateComponent.updateComponents.size > 1) {
                    this.view?.updateComponents(updateComponent.updateComponents, updateComponent.startIndex)
                } else {
                    val uptateComponent = updateComponent.updateComponents.firstOrNull()
                    if (uptateComponent != null) {
                        this.view?.updateComponent(uptateComponent, updateComponent.startIndex)
                    }
                }
            }
        }

        if (insertedComponents != null) {
            for (insertedComponent in insertedComponents) {
                // Same split as for changes: a block insert for several components, a single
                // insert for one, nothing for an empty list.
                if (insertedComponent.updateComponents.size > 1) {
                    this.view?.insertComponents(insertedComponent.updateComponents, insertedComponent.startIndex)
                } else {
                    val updateComponent = insertedComponent.updateComponents.firstOrNull()
                    if (updateComponent != null) {
                        this.view?.insertComponent(updateComponent, insertedComponent.startIndex)

                    }
                }
            }
        }
    }


    /**
     * Callers pass either a message resource or literal text; the defaults -1 and empty string are
     * forwarded unchanged, and the view decides which one to show.
     */
    fun alert(title: Int, messageResource: Int = -1, message: String = "") {
        view?.showMessage(title, messageResource, message)
    }

    internal fun createLocationRequest(item: TextAnswerViewType) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

        val mLocationRequest = LocationRequest.create()

        // Updates are requested every 10 seconds, at most every 5 seconds, with high accuracy.
        mLocationRequest.interval = 10000

        mLocationRequest.fastestInterval = 5000

        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {

                // A null result is reported as missing permission, and no answer is written.
                if (locationResult == null) {
                    alert(R.string.EditChecklist_alertTitle_notice, R.string.alert_permission_needed)
                    return
                }

                // The first non-null location in the batch is written as "latitude longitude",
                // e.g. "52.52 13.4", and updates stop after that one fix.
                for (location in locationResult.locations) {
                    if (location != null) {
                        questionChange(ChangeComponent(questionId = item.questionID(), componentId = item.data().id, change = "${location.latitude} ${location.longitude}"))
                        fusedLocationClient.removeLocationUpdates(this)
                        break
                    }
                }
            }
        }

        // Without fine location permission nothing is requested and no message is shown; when
        // granted, the remover is saved so unbindView can cancel the request.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper())
            removeLocationUpdates = { fusedLocationClient.removeLocationUpdates(mLocationCallback) }
        }
    }
}
