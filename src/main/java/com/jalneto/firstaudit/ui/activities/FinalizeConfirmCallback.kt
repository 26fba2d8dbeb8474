package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.extensions.deleteFileFromDB
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst

import java.io.File
import java.util.Date

/*
Removes the signatures so the assignment can be edited again
 */
class FinalizeConfirmCallback(
    private val assignment: FAAssignment,
    private val activity: AssignmentDetailViewActivity
) : AlertDialogUtility.AlertCallBack {
    override fun confirmAlertOnBottomClick(confirm: Boolean) {
        if(confirm){
            // A null signature path becomes a File for an empty path.
            deleteFileFromDB(File(assignment.signature1 ?: ""))
            deleteFileFromDB(File(assignment.signature2 ?: ""))
            assignment.apply {
                signature1 = ""
                signature2 = ""
                dayOfService = null
                isSigned = false
            }.createOrUpdate()

            val todoAssignment = FATodo().queryFirst { equalTo("todoAssignments.id", assignment.id) }
            todoAssignment?.apply {
                state = TodoState.EDIT.state
                editAt = Date()
            }?.createOrUpdate()
            activity.reConfigureView()
        }
    }
}
