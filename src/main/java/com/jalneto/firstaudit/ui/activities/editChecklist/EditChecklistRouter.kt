/*
 * Turns presenter navigation requests into activity launches started from the edit-checklist
 * activity. Screens that return data are opened with startActivityForResult and the caller's
 * request code, so the activity's result handling must match those codes. Finishing a checklist
 * and showing backend data start plain activities. Extras are passed as key-value pairs, and the
 * target activities must read exactly these key strings.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import com.jalneto.firstaudit.ui.activities.BarcodeScannerActivity
import com.jalneto.firstaudit.ui.activities.ExpandText
import com.jalneto.firstaudit.ui.activities.ExpandTextActivity
import com.jalneto.firstaudit.ui.activities.ExpandType
import com.jalneto.firstaudit.ui.activities.FinishChecklistViewActivity
import com.jalneto.firstaudit.ui.activities.PhotoListViewActivity
import com.jalneto.firstaudit.ui.activities.ShowDataFromBackendActivity
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.YesNoNotRelevantAnswerViewType

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class EditChecklistRouter(private val activity: EditChecklistActivity) : EditChecklistContract.Router {

    override fun finish() {
        activity.finish()
    }

    override fun expandTextView(item: ViewType<*>, assignmentId: String, requestCode: Int) {
        // Text questions open as TEXT_QUESTION, and yes/no/not-relevant and utility items open as
        // COMMENTARY. Only the utility case passes its data id as the third argument. Any other
        // view type gives null, and nothing is launched.
        val expandText = when (item) {
            is TextAnswerViewType -> ExpandText(assignmentId,item.questionID(),type = ExpandType.TEXT_QUESTION)
            is YesNoNotRelevantAnswerViewType -> ExpandText(assignmentId,item.questionID(),type = ExpandType.COMMENTARY)
            is UtilitiesViewType -> ExpandText(assignmentId,item.questionID(),item.data().id, ExpandType.COMMENTARY)
            else ->  null
        }
        if(expandText != null) activity.startActivityForResult<ExpandTextActivity>(requestCode,"expandText" to expandText)
    }

    override fun scanBarcode(questionId: String, answerId: String, requestCode: Int) {
        activity.startActivityForResult<BarcodeScannerActivity>(requestCode, "questionId" to questionId,
                "answerId" to answerId)
    }

    override fun tackImage(item: ViewType<*>, assignmentId: String, requestCode: Int) {
        activity.startActivityForResult<PhotoListViewActivity>(requestCode,"questionId" to item.questionID(),
                "assignmentId" to assignmentId)
    }

    override fun finishChecklist(assignmentId: String) {
        activity.startActivity<FinishChecklistViewActivity>("AssignmentID" to assignmentId)
        // The finish screen is started first, and then this activity is finished, which removes
        // the editor from the back stack.
        finish()
    }

    override fun showDataFromBackend(tourDataId: String, checklistName: String) {
        activity.startActivity<ShowDataFromBackendActivity>("tourId" to tourDataId, "checklistName" to checklistName)
    }

}
