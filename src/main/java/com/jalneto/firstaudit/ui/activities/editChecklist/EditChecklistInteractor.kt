/*
 * Sits between the checklist edit screen and EditChecklistRepository, keeping
 * questionComponentsList as this interactor's copy of the rows the screen shows. Screen events
 * such as answer, commentary, revisor and header changes, added or deleted questions, and
 * finalizing go to the repository. The repository returns ViewType items tagged with a
 * QuestionStateType status. The private delete, update and insert helpers merge those items into
 * questionComponentsList and record the row positions they touch, so each callback can apply the
 * same changes to the screen. getQuestionsComponent has to run first, because the merges locate
 * rows in the list it fills.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.MVNewCommentary
import com.jalneto.firstaudit.domain.model.MVQuestionDescription
import com.jalneto.firstaudit.domain.model.MVRevisor
import com.jalneto.firstaudit.domain.model.MVUtilities
import com.jalneto.firstaudit.domain.model.QuestionStateType
import com.jalneto.firstaudit.domain.model.RevisorFieldType
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.extensions.isConnected
import com.jalneto.firstaudit.extensions.saveSignature
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.DeleteViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.SingleMultipleAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.YesNoNotRelevantAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.data.EditChecklistRepository
import com.jalneto.firstaudit.utility.AttachmentDownloaderWebService
import java.io.File
import java.util.Date

/**
 * Every merge works on the one questionComponentsList of this instance, so the initial load and
 * all later changes have to go through the same instance.
 */
class EditChecklistInteractor(private val repository: EditChecklistRepository) : EditChecklistContract.Interactor {
    /**
     * Positions in this list are the row positions reported in every UpdateComponent and in every
     * deleted-index list.
     */
    private val questionComponentsList: ArrayList<ViewType<*>> = ArrayList()
    /**
     * Read once when the interactor is built, with an empty string as the default; it is only used
     * for attachment downloads.
     */
    private var accessToken: String = sharedPrefs.getValue(sharedPrefs.keyAuthToken, "")

    /**
     * Gives the position of the first row flagged as required, checking the description, photo and
     * revisor flags. It returns -1 when no row is flagged. For rows [header, required description,
     * ...] it returns 1.
     */
    override val indexOfFirstRequiredQuestion: Int
        get() {
            var index = 0
            for (viewType in questionComponentsList) {
                if (viewType is QuestionDescriptionViewType && viewType.data().isRequired
                    || viewType is UtilitiesViewType && viewType.data().isRequiredPhoto
                    || viewType is RevisorViewType && viewType.data().isRevisorRequired) return index
                ++index
            }
            return -1
        }

    override fun getQuestionsCount(assignmentID: String): Int = repository.getQuestionsCount(assignmentID)

    override fun getQuestionsComponent(assignmentId: String, isRequiredQuestions: Boolean, questionComponents: (List<ViewType<*>>) -> Unit) {
        // Replaces the whole list, so rows from an earlier load are dropped.
        questionComponentsList.clear()
        questionComponentsList.addAll(repository.getQuestionsComponent(assignmentId, isRequiredQuestions))
        for ((i, item) in questionComponentsList.withIndex()) {
            Log.d("Viper", "created item index: $i, questionID:${item.questionID()}")
        }
        // Passes the list itself, not a copy, so the caller sees the later changes the merge
        // helpers make to it.
        questionComponents(questionComponentsList)
    }


    override fun questionChange(assignmentId: String, globalSignatureBitmap: Bitmap?, isRequiredQuestions: Boolean, item: ChangeComponent,
                                changeQuestionComponents: (changedComponents: List<UpdateComponent>, insertedComponents: List<UpdateComponent>, deletedComponents: ArrayList<ArrayList<Int>>) -> Unit) {
        var signaturePath: String? = null
        // When a global signature is given, it is first written to a file, and only the file's
        // path is handed to the repository.
        if (globalSignatureBitmap != null){
            val filePath = saveSignature(assignmentId, item.questionId, globalSignatureBitmap, isGlobal = true)
            signaturePath = filePath.absolutePath
        }
        val updateComponentList = repository.changeQuestion(assignmentId, isRequiredQuestions, signaturePath, item)
        // Statuses are reset to NoChange on every current row before the merge, so flags from an
        // earlier change don't linger on rows that stay in the list.
        questionComponentsList.forEach {
            Log.d("questionChange ", it.questionID())
            it.status = QuestionStateType.NoChange
        }
        // deletions are applied to the list before updates and insertions
        val updateComponentIndexes = deleteQuestionComponent(updateComponentList)
        // Kotlin evaluates arguments left to right, so updates are applied before insertions.
        // Update indexes therefore refer to the list before new rows are added, and insertion
        // indexes refer to the list after them.
        changeQuestionComponents(updateQuestionComponent(updateComponentList), insertQuestionComponent(updateComponentList),
            updateComponentIndexes)

    }

    override fun commentaryChange(item: ChangeComponent, isRequiredQuestions: Boolean, changeQuestionComponents: (changedComponents: List<UpdateComponent>) -> Unit) {
        // A commentary change only replaces existing rows; nothing is inserted or deleted here.
        val updateComponentList = repository.changeCommentary(item, isRequiredQuestions)
        Log.d("expandText", "updateComponentList Commentary: " + updateComponentList.size)
        questionComponentsList.forEach {
            it.status = QuestionStateType.NoChange
        }
        val updateComponents = updateQuestionComponent(updateComponentList)
        Log.d("expandText", "updateComponents Commentary: " + updateComponents.size)
        changeQuestionComponents(updateComponents)
    }

    override fun collapseHeader(assignmentId: String, isRequiredQuestions: Boolean, item: QuestionDescriptionViewType,
                                changeQuestionComponents: (changedComponents: List<UpdateComponent>, insertedComponents: List<UpdateComponent>, deletedComponents: ArrayList<ArrayList<Int>>) -> Unit) {
        // Collapsing or expanding a header follows the same reset, delete, update, insert order as
        // questionChange, without the signature step.
        val updateComponentList = repository.collapseHeader(assignmentId, isRequiredQuestions, item)
        questionComponentsList.forEach {
            it.status = QuestionStateType.NoChange
        }
        val updateComponentIndexes = deleteQuestionComponent(updateComponentList)
        changeQuestionComponents(updateQuestionComponent(updateComponentList), insertQuestionComponent(updateComponentList),
            updateComponentIndexes)
    }

    override fun getAttachment(context: Context, assignmentID: String, item: UtilitiesViewType, attachmentPath: (path: String) -> Unit, alert: (intMessage: Int) -> Unit) {
            val question = repository.getQuestionFor(item.questionID())
            // Nothing is reported when the question is unknown.
            question?.let {
                // An infoBox that already contains the assignment ID is treated as a local file
                // path and returned without downloading.
                if (it.infoBox.contains(assignmentID)) {
                    attachmentPath(it.infoBox)
                } else {
                    // Otherwise the file is downloaded from infoBoxUrl with the stored token.
                    // Without a connection, only the no-connection alert is raised.
                    if (context.isConnected()) {
                        AttachmentDownloaderWebService.downloadAttachmentFile(it.infoBoxUrl, assignmentID, it, accessToken, object : AttachmentDownloaderWebService.AttachmentDownloaderCallBack {
                            override fun fetchSuccess(filePath: String, forUserFile: Boolean) {
                                attachmentPath(filePath)
                            }

                            // Every download failure maps to the same alert; the error text is not
                            // passed on.
                            override fun fetchFailed(errorString: String, forUserFile: Boolean) {
                                alert(R.string.alertDownloadAtachment)
                            }
                        })
                    } else alert(R.string.assignmentDetail_alertBody_noConnection)
                }
            }
    }

    override fun getSnackBarQuestion(item: TextAnswerViewType, dropQuestion: (helpText: String, dropDownOptions: ArrayList<String>, selectedOption: Int) -> Unit) {
        val dropDownOptions: ArrayList<String> = ArrayList()
        // Option 0 is always the "Empty" entry, so a selectedOption of 0 means no choice and real
        // options start at 1.
        dropDownOptions.add("Empty")
        var helpText = ""
        var selectedOption = 0
        if (item.data().type == "basicdropdown") {
            val question = repository.getQuestionFor(item.questionID())
            question?.let {
                // the first answer holds the help text, the rest are the options
                for ((index: Int, answer: FAAnswer) in it.faAnswers.withIndex()) {
                    if (index == 0) {
                        helpText = answer.name
                    } else if (index > 0) {
                        dropDownOptions.add(answer.name)
                        // Answer index i lands at option i because "Empty" takes slot 0. If
                        // several answers are "1", the last one wins.
                        if (answer.answer == "1") selectedOption = index
                    }
                }
            }
        } else if (item.data().type == "dropdown") {
            // Options come from dropdownDataSetValues, and the first answer's value names the
            // chosen one. For values [A, B] with answer B, the options are [Empty, A, B] and
            // selectedOption is 2.
            val question = repository.getQuestionFor(item.questionID())
            question?.let {
                val firstAnswers = it.faAnswers.firstOrNull()
                firstAnswers?.let { answer ->
                    helpText = answer.name
                    for ((index, value) in it.dropdownDataSetValues.withIndex()) {
                        dropDownOptions.add(value)
                        if (value == answer.answer) selectedOption = index + 1

                    }
                }

            }

        }

        // For any other type, or for an unknown question, the callback still runs with an empty
        // help text and only the Empty option.
        dropQuestion(helpText, dropDownOptions, selectedOption)
    }

    override fun getSnackBarDeficiencyType(item: RevisorViewType, assignmentId: String, dropQuestion: (helpText: String, dropDownOptions: ArrayList<String>, selectedOption: Int) -> Unit) {
        val dropDownOptions: ArrayList<String> = ArrayList()
        var helpText = ""
        // A result of -1 means no deficiency type matched; the help text is always empty here.
        var selectedOption = -1
        val assignment = repository.getAssignmentFor(assignmentId)
        // The callback runs only when both the assignment and the question are found.
        assignment?.let { auditAssignment ->
            val question = repository.getQuestionFor(item.questionID())

            question?.let {
                for ((index, value) in auditAssignment.deficiencyTypeList.withIndex()) {
                    dropDownOptions.add(value)
                    // With duplicate values, the last match sets the index.
                    if (value == it.deficiencyType) selectedOption = index
                }
                dropQuestion(helpText, dropDownOptions, selectedOption)
            }
        }
    }

    override fun getSnackBarRevisor(assignmentId: String, item: RevisorViewType, dropQuestion: (dropDownOptions: ArrayList<String>, selectedOption: Int) -> Unit) {
        // Options are "firstname lastname" in the repository's order. The selected index is the
        // first entry whose username, first name and last name all equal the stored revisor. It is
        // -1 when there is no stored revisor or none matches.
        repository.getRevisor(assignmentId, item.questionID()){resultList, selectedRevisor ->
            val revisorList = ArrayList<String>()
            for (i in resultList){
                revisorList.add("${i.firstname} ${i.lastname}")
            }
            var selectedOptionIndex = -1
            for ((index, temp) in resultList.withIndex()) {
                val revisor = selectedRevisor.revisor
                if (revisor != null && temp.username == revisor.username && temp.firstname == revisor.firstname
                        && temp.lastname == revisor.lastname){
                    selectedOptionIndex = index
                    break
                }
            }
            dropQuestion(revisorList, selectedOptionIndex)
        }


    }

    override fun changeRevisor(isRequiredQuestions: Boolean, assignmentId: String, questionId: String,
                               index: Int, revisorDate: Date?, revisorFieldType: RevisorFieldType,
                               changeQuestionComponents: (changedComponents: List<UpdateComponent>) -> Unit) {
        // Only replaces existing rows, and unlike questionChange it does not reset row statuses
        // first.
        val updateComponentList = repository.changeRevisor(isRequiredQuestions, assignmentId, questionId, index, revisorDate, revisorFieldType)
        changeQuestionComponents(updateQuestionComponent(updateComponentList))
    }

    override fun addNeuQuestion(assignmentId: String, changeQuestionComponents: (insertedComponents: List<UpdateComponent>, position: Int) -> Unit) {
        val updateComponentList = repository.addNewQuestionTo(assignmentId)
        // The position passed on is the list's last index, taken after the new rows were
        // inserted.
        changeQuestionComponents(insertQuestionComponent(updateComponentList), questionComponentsList.lastIndex)
    }

    override fun deleteQuestion(item: UtilitiesViewType, changeQuestionComponents: (deletedComponents: ArrayList<ArrayList<Int>>) -> Unit) {
        // The screen is told only when the repository reports a successful delete.
        if (repository.deleteQuestionFor(item.questionID())){
            // A DeleteViewType for the question makes deleteQuestionComponent drop every row that
            // shares its question ID.
            val updateComponentList = mutableListOf<ViewType<*>>(DeleteViewType(item.questionID()))
            changeQuestionComponents(deleteQuestionComponent(updateComponentList))
        }

    }

    override fun finalizeChecklist(assignmentId: String, changeQuestionComponents: (changedComponents: List<UpdateComponent>, errorText: String, hasRequiredQuestions: Boolean) -> Unit) {
        repository.checkRequiredQuestion(assignmentId){ listDescription, listImage, listRevisor ->
            val updateComponents = updateRequiredQuestion(listDescription, listImage, listRevisor)
            var errorText = ""
            // Each non-empty list adds a section: a blank line, its header, then entries numbered
            // from 1. Two descriptions A and B give "\n<header>\n1. A \n2. B \n". Empty lists add
            // nothing.
            listDescription.forEachIndexed { index, temp ->
                if (index == 0) errorText += "\n" + App.instance?.string(R.string.requiredQuestionText) + "\n"
                errorText = errorText + (index+1) + ". " + temp.description + " \n"
            }
            listImage.forEachIndexed { index, temp ->
                if (index == 0) errorText += "\n" + App.instance?.string(R.string.requiredImageText) + "\n"
                errorText = errorText + (index+1) + ". " + temp.description + " \n"
            }
            listRevisor.forEachIndexed { index, temp ->
                if (index == 0) errorText += "\n" + App.instance?.string(R.string.requiredRevisorText) + "\n"
                errorText = errorText + (index+1) + ". " + temp.description + " \n"
            }
            // hasRequiredQuestions is true when any of the three lists is non-empty.
            changeQuestionComponents(updateComponents, errorText, listDescription.isNotEmpty() || listImage.isNotEmpty() || listRevisor.isNotEmpty())
        }
    }

    override fun getAssignmentState(assignmentId: String): String {
        return repository.getAssignmentStateForId(assignmentId)
    }

    override fun getTourIdAndCheckListNameFor(assignmentId: String, returnData: (tourId: String, checklistName: String) -> Unit) {
        val assignment = repository.getAssignmentFor(assignmentId)
        // The callback runs only for a known assignment. A missing tour ID or checklist name
        // becomes an empty string.
        assignment?.let { auditAssignment ->
            val tourId = auditAssignment.tourId?.toString() ?: ""
            var checklistName = ""
            auditAssignment.faChecklist?.let {
                it.name?.let {
                    checklistName = it
                }
            }
            returnData(tourId, checklistName)
        }
    }

    fun questionHaveSameGlobalSignatures(item: ChangeComponent, globalSignature: (globalSignatureBitmap: Bitmap?, sameSignature: Boolean) -> Unit) {
        var isSameSignature = false
        val globalSignaturePath = sharedPrefs.getValue(sharedPrefs.keyGlobalSignature, "")
        val globalSignatureImgFile = File(globalSignaturePath)
        var globalSignatureBitmap: Bitmap? = null
        // The comparison is skipped when no path is stored or the file is gone; the callback then
        // gets a null bitmap and false.
        if (globalSignaturePath.isNotEmpty() && globalSignatureImgFile.exists()){
            globalSignatureBitmap = BitmapFactory.decodeFile(globalSignatureImgFile.absolutePath)
            // isSameSignature is set inside the repository callback, so the value passed on below
            // reflects the repository's answer only if that callback runs before this method
            // returns. A question with no stored signature counts as matching.
            repository.isSameGlobalSignatures(item.questionId, globalSignatureBitmap){ isSame, hasNoStoredSignature ->
                isSameSignature = isSame || hasNoStoredSignature
            }
        }
        globalSignature(globalSignatureBitmap, isSameSignature)
    }

    private fun insertQuestionComponent(updateComponentList: List<ViewType<*>>): ArrayList<UpdateComponent> {
        val updateComponents = ArrayList<UpdateComponent>()
        var updateComponent: UpdateComponent? = null
        // latestRowAffected and componentOfArrayIndex group consecutive insertions. Insertions at
        // 5 and 6 form one group starting at 5, and a following insertion at 9 starts a second
        // group.
        var latestRowAffected = -1
        var componentOfArrayIndex = -1
        updateComponentList.forEach { temp ->
            if (temp.status == QuestionStateType.Inserted){
                var insertedQuestionIndex = 0
                if (temp is RevisorViewType){

                    // A revisor with the same sortNumber and deficiency kind that is already
                    // present is skipped, so a revisor sent again isn't duplicated.
                    val insertingRevisor = questionComponentsList.find { it.sortNumber() == temp.sortNumber() && it is RevisorViewType && it.data().isDeficiencyType == temp.data().isDeficiencyType }
                    if (insertingRevisor != null) return@forEach
                    // the revisor goes right after the answer row of the same question
                    var rowToUpdate = 0
                    var singleMultipleRow = -1
                    var sortOrderFound = false
                    for (item in questionComponentsList) {
                        // rowToUpdate is incremented before the check, so it equals the matched
                        // row's index plus one, which is the slot just after that row.
                        rowToUpdate++
                        if (item.sortNumber() == temp.sortNumber()) {
                            // A yes/no or text answer with the same sortNumber ends the search at
                            // once. For single/multiple answers the last matching row is kept, so
                            // the revisor follows the last choice row.
                            if (item is YesNoNotRelevantAnswerViewType || item is TextAnswerViewType){
                                sortOrderFound = true
                                break
                            }
                            if (item is SingleMultipleAnswerViewType) {
                                singleMultipleRow = rowToUpdate
                            }

                        }
                    }
                    insertedQuestionIndex = if (sortOrderFound) rowToUpdate else singleMultipleRow
                }else{

                    // For non-revisor rows, scan from the end for the last row whose sortNumber
                    // lies between 0 and the new row's sortNumber; rows with -1 are ignored.
                    val listIterator = questionComponentsList.listIterator(questionComponentsList.size)
                    insertedQuestionIndex = -1
                    while (listIterator.hasPrevious()) {
                        val item = listIterator.previous()
                        if (item.sortNumber() > -1 && item.sortNumber() <= temp.sortNumber()) {
                            // After previous(), nextIndex() equals the index of the item just
                            // returned.
                            insertedQuestionIndex = listIterator.nextIndex()
                            break
                        }
                    }
                    // The new row goes one past the match. For sort numbers [0, 1, 1, 2] and a new
                    // row with 1, the match is index 2, so the row goes in at 3. With no match the
                    // index becomes 0 and the row goes to the top.
                    insertedQuestionIndex += 1
                }

                // A row placed right after the previously inserted row joins that group; any other
                // position starts a new group at this row.
                if (updateComponent == null || latestRowAffected != insertedQuestionIndex - 1) {
                    updateComponent = UpdateComponent(insertedQuestionIndex)
                    componentOfArrayIndex += 1
                }
                // The row is added right away, so later positions in this loop are computed on the
                // grown list.
                questionComponentsList.add(insertedQuestionIndex, temp)
                updateComponent!!.updateComponents.add(temp)
                Log.d("questionChange", "insertQuestionComponent index: $insertedQuestionIndex, questionID:${temp.questionID()}")
                // Each group is stored once at its slot; later items only add to the same object.
                if (updateComponents.size > componentOfArrayIndex) updateComponents[componentOfArrayIndex] = updateComponent!!
                else updateComponents.add(updateComponent!!)
                latestRowAffected = insertedQuestionIndex
            }

        }
        return updateComponents
    }

    private fun updateQuestionComponent(updateComponentList: List<ViewType<*>>): ArrayList<UpdateComponent> {
        val updateComponents = ArrayList<UpdateComponent>()
        var latestRowAffected = -1
        var updateComponent: UpdateComponent? = null
        var componentOfArrayIndex = -1
        var updatedQuestionIndex: Int
        updateComponentList.forEach inner@{ temp ->
            if (temp.status == QuestionStateType.Changed) {
                var addItem = false
                updatedQuestionIndex = -1
                // Every row with the same question ID and the same concrete class is checked. The
                // scan doesn't stop at a match, so if several rows match, all are replaced and the
                // last index is kept.
                questionComponentsList.forEachIndexed { index, item ->
                    if (item.questionID() == temp.questionID() && item::class == temp::class) {

                        // Answers and commentaries must also match by id, since one question can
                        // have several such rows. Description and utilities rows are replaced on
                        // question ID and class alone.
                        when (item.data()) {
                            is MVAnswer -> {
                                if ((item.data() as MVAnswer).id == (temp.data() as MVAnswer).id) {
                                    addItem = true
                                    updatedQuestionIndex = index
                                    questionComponentsList[updatedQuestionIndex] = temp
                                }
                            }
                            is MVNewCommentary -> {
                                if ((item.data() as MVNewCommentary).id == (temp.data() as MVNewCommentary).id) {
                                    addItem = true
                                    updatedQuestionIndex = index
                                    questionComponentsList[updatedQuestionIndex] = temp
                                }
                            }
                            is MVRevisor -> {
                                // A revisor row is replaced when its deficiency flag matches the
                                // incoming one, and also whenever the incoming revisor has the
                                // flag unset.
                                if ((temp.data() is MVRevisor) && (item.data() as MVRevisor).isDeficiencyType == (temp.data() as MVRevisor).isDeficiencyType) {
                                    addItem = true
                                    updatedQuestionIndex = index
                                    questionComponentsList[updatedQuestionIndex] = temp
                                }else if ((temp.data() is MVRevisor) && !(temp.data() as MVRevisor).isDeficiencyType){
                                    addItem = true
                                    updatedQuestionIndex = index
                                    questionComponentsList[updatedQuestionIndex] = temp
                                }
                            }
                            is MVQuestionDescription -> {
                                addItem = true
                                updatedQuestionIndex = index
                                questionComponentsList[updatedQuestionIndex] = temp
                            }
                            is MVUtilities -> {
                                addItem = true
                                updatedQuestionIndex = index
                                questionComponentsList[updatedQuestionIndex] = temp
                            }
                        }
                    }
                }

                // Grouping works as in insertQuestionComponent: a row right after the previously
                // updated row joins its group, and otherwise a new group starts here. Items that
                // match no row are dropped without a group.
                if (updateComponent == null || latestRowAffected != updatedQuestionIndex - 1) {
                    if (addItem) {
                        updateComponent = UpdateComponent(updatedQuestionIndex)
                        componentOfArrayIndex += 1
                    }
                }
                if (addItem){
                    updateComponent?.let {
                        it.updateComponents.add(temp)
                        Log.d("questionChange", "updateQuestionComponent index: $updatedQuestionIndex, questionID:${temp.questionID()}")
                        if (updateComponents.size > componentOfArrayIndex) updateComponents[componentOfArrayIndex] = it
                        else updateComponents.add(it)
                    }
                    latestRowAffected = updatedQuestionIndex
                }
            }
        }
        return updateComponents
    }

    private fun deleteQuestionComponent(updateComponentList: List<ViewType<*>>): ArrayList<ArrayList<Int>> {
        val deletedQuestions = ArrayList<ViewType<*>>()
        var deletedQuestionIndexes: ArrayList<Int>? = null
        val arrayOfDeletedQuestionsIndex: ArrayList<ArrayList<Int>> = ArrayList()

        updateComponentList.forEach { temp ->
            if (temp is DeleteViewType || (temp is RevisorViewType && temp.status == QuestionStateType.Deleted)) {
                val isRevisor = temp is RevisorViewType
                // Indexes are recorded during the scan, before anything is removed, so within one
                // request they are positions in the unshrunk list.
                questionComponentsList.forEachIndexed { index, item ->
                    // a deleted revisor removes only the revisor rows of its question
                    if ((!isRevisor && item.questionID() == temp.questionID())
                        || (isRevisor && item.questionID() == temp.questionID() && item is RevisorViewType)) {
                        if (deletedQuestionIndexes == null) {
                            deletedQuestionIndexes = ArrayList()
                            deletedQuestionIndexes!!.add(index)
                        } else deletedQuestionIndexes!!.add(index)
                        deletedQuestions.add(item)
                    }
                }
                if (deletedQuestions.size > 0) {
                    if (deletedQuestionIndexes != null) arrayOfDeletedQuestionsIndex.add(deletedQuestionIndexes!!)
                    // Rows are removed after each request, so each request's indexes refer to the
                    // list as the previous request left it. For [A, A, B, B, B], deleting B yields
                    // [[2, 3, 4]] and leaves [A, A].
                    questionComponentsList.removeAll(deletedQuestions)
                    deletedQuestions.clear()
                    // A request that matches no row adds no index list.
                    deletedQuestionIndexes = ArrayList()
                }
            }
        }
        return if (arrayOfDeletedQuestionsIndex.size > 0) arrayOfDeletedQuestionsIndex else ArrayList()
    }

    private fun updateRequiredQuestion(requiredDescriptionComponents: List<RequiredComponent>,
                                       requiredImageComponents: List<RequiredComponent>,
                                       requiredRevisorComponents: List<RequiredComponent>): ArrayList<UpdateComponent> {
        val updateComponents = ArrayList<UpdateComponent>()
        // Each row whose question ID appears in the matching list and whose flag is not yet set
        // gets the flag set in its data. It is then reported as its own single-row
        // UpdateComponent. Rows already flagged are not reported again.
        questionComponentsList.forEachIndexed { index, item ->
            if (item is QuestionDescriptionViewType) {
                val descriptionComponent = requiredDescriptionComponents.find { it.id == item.questionID() }
                if (descriptionComponent != null) {
                    if (!item.data().isRequired) {
                        item.data().isRequired = true
                        item.status = QuestionStateType.Changed
                        updateComponents.add(UpdateComponent(index, mutableListOf(item)))
                    }
                }
            } else if (item is UtilitiesViewType) {
                val imageComponent = requiredImageComponents.find { it.id == item.questionID() }
                if (imageComponent != null) {
                    if (!item.data().isRequiredPhoto) {
                        item.data().isRequiredPhoto = true
                        item.status = QuestionStateType.Changed
                        updateComponents.add(UpdateComponent(index, mutableListOf(item)))
                    }
                }
            }else if (item is RevisorViewType){
                val revisorComponent = requiredRevisorComponents.find { it.id == item.questionID() }
                if (revisorComponent != null) {
                    if (!item.data().isRevisorRequired) {
                        item.data().isRevisorRequired = true
                        item.status = QuestionStateType.Changed
                        updateComponents.add(UpdateComponent(index, mutableListOf(item)))
                    }
                }
            }
        }
        return updateComponents
    }

    fun isQuestionEditable(questionId: String, editable: (editable: Boolean, auditorName: String) -> Unit) {
        val question = repository.getQuestionFor(questionId)
        // An unknown question is reported as editable with an empty auditor name.
        question?.let {
            editable(it.isEditable, it.auditorName)
        }?: editable(true, "")
    }
}
