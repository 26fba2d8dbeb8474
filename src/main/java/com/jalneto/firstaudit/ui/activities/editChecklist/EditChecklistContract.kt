package com.jalneto.firstaudit.ui.activities.editChecklist

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.StringRes

import com.jalneto.firstaudit.domain.model.RevisorFieldType
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FARevisor
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType

import java.io.File
import java.util.ArrayList
import java.util.Date

/**
 * Contract for the edit-checklist screen. Router handles navigation, View handles display,
 * Presenter handles user events, Interactor shapes data for the adapter, and Repository handles
 * storage. Each layer talks only to the one beside it.
 */
interface EditChecklistContract {

    /**
     * Each launch takes a requestCode so that the returned result can be matched to the action
     * that started it.
     */
    interface Router {
        fun expandTextView(item: ViewType<*>, assignmentId: String, requestCode: Int)
        fun tackImage(item: ViewType<*>, assignmentId: String, requestCode: Int)
        /**
         * Takes the same questionId and answerId that Presenter.onScanBarCodeSuccess receives
         * alongside the scanned text. Both ids have to survive the round trip for the answer to be
         * replaced.
         */
        fun scanBarcode(questionId: String, answerId: String, requestCode: Int)
        fun finishChecklist(assignmentId: String)
        fun finish()
        /**
         * Its two arguments have the same shape as the pair that
         * Interactor.getTourIdAndCheckListNameFor hands to its closure.
         */
        fun showDataFromBackend(tourDataId: String, checklistName: String)
    }

    /**
     * Every position and index here refers to the adapter's current dataset. Insertions and
     * deletions shift the positions of later items, so positions computed before a change are
     * stale afterwards.
     */
    interface View {
        /** Inserts adapter components described by views at their corresponding positions in dataset.
         * If the position is null, data are appended to the end of the current dataset. */
        fun insertComponent(data: ViewType<*>, position: Int?)

        /** Inserts adapter components described by views at their corresponding positions in dataset.
         * If the position is null data are appended to the end of the current dataset. */
        fun insertComponents(data: List<ViewType<*>>, position: Int?)

        /** Deletes component at the specified index. */
        fun deleteComponent(index: Int)

        // Deletes components in the range from startIndex to endIndex.
        fun deleteComponents(startIndex: Int, endIndex: Int, itemCount: Int)

        /** Replaces the data set previously published. The res will be reflected in the View.*/
        fun publishData(data: List<ViewType<*>>)

        /** Replaces adapter components described by views at their corresponding positions in dataset.*/
        fun updateComponent(data: ViewType<*>, position: Int)

        /** Replaces adapter components described by range of positions in dataset.*/
        fun updateComponents(data: List<ViewType<*>>, startIndex: Int)

        /** Replaces the data set previously published. The res will be reflected in the View.*/
        fun updateAdapter(data: List<ViewType<*>>)

        /**
         * Show snack bar
         *
         *  @param title will be set in snack bar`s header textView
         *  @param messageResource will be set in snack bar`s message textView
         *  @param message will be set in button`s text
         */
        fun showMessage(@StringRes title: Int, @StringRes messageResource: Int, message: String)

        /**
         * Show loading dialog with loading progressBar.
         *
         * @param message will be show as description
         * @param statusMessage will be show as dialog`s title
         * @param progressText will be show as progressBar with this text.
         * */
        fun showLoading(
            message: String, statusMessage: String = "", progressText: String = "", isLoading: Boolean = true
        )

        /**
         * Counterpart of showLoading.
         */
        fun hideLoading()
        /**
         * When no offset is given, -1 is passed.
         */
        fun scrollAdapterTo(position: Int, offset: Int = -1)

        /**
         * Receives a File, whereas Interactor.getAttachment reports a path String. The File has to
         * be built from that path before this call.
         */
        fun openAttachment(attachmentFile: File)
    }

    /**
     * Most methods here take only an adapter item, with no assignment id or required-questions
     * flag. The matching Interactor calls need both values, so the implementation has to keep the
     * values received in onViewCreated and reuse them.
     */
    interface Presenter {
        /**
         * Pairs with unbindView. The View passed here is the one that later display calls target.
         */
        fun bindView(view: View)
        fun unbindView()

        /**
         * Collapse deficiency revisor`s item in checklist.
         *
         * @param item adapter`s item which is on touched.
         */
        fun collapseHeader(item: QuestionDescriptionViewType)

        /**
         * The function is called to show data outside the app.
         */
        fun showDataFromPreviousChecklist()

        /**
         * The function is called to tack image via Camera
         *
         * @param item description of clicked header for tacking the image
         */
        fun tackImageOnClick(item: ViewType<*>)

        /**
         * Start EditText expanding activity
         *
         * @param item will be set in headline character secuence
         */
        fun expandEditText(item: ViewType<*>)

        /**
         * Change question text view
         *
         * @param item describe changeable data for data base
         */
        fun questionChange(item: ChangeComponent)

        /**
         * Change commentary inside deficiency revisor`s item
         *
         * @param item describe changeable data for data base
         */
        fun commentaryChange(item: ChangeComponent)

        /**
         * Edit question and answer in basic type of questions
         */
        fun editBasicDropdownQuestion(item: TextAnswerViewType)

        /**
         * Delete question from check list
         */
        fun deleteQuestion(item: UtilitiesViewType)

        /**
         * Add question in check list
         */
        fun addNeuQuestion()

        /**
         * Hide snack bar
         */
        fun hideSnackBar()

        /**
         * The function is called to scan QR code .
         *
         * @param item description of clicked header for taking the barcode
         */
        fun scanQRCode(item: ViewType<*>)

        /**
         * When data is uploaded successful, open attachment if needed.
         * @param item item deficiency in unobtained state.
         */
        fun openAttachment(item: UtilitiesViewType)

        // Handles the result of the expanded text editor
        fun onExpandTextResult(questionId: String, answerId: String, commentaryId: String)


        /**
         * Handle click on the BackButton in the toobar
         * */
        fun onBackClicked()

        /**
         * Replace question answer with barcode
         *
         * @param questionId question id
         * @param answerId old answer id
         * @param barCode answer text
         * */
        fun onScanBarCodeSuccess(questionId: String, answerId: String, barCode: String)

        /**
         * Handle taking image from intent
         *
         * @param questionId id of the question the image belongs to
         * */
        fun onTackImageSuccess(questionId: String)

        /** Change the name of person who have revised this deficiency.
         *@param item describe data models for revisor with revised date and
         * CheckBox (used for dual notification)*/
        fun changeRevisor(item: RevisorViewType)

        /** Change the view when date has changed in data base.
         * @param item describe text view with output of date as test*/
        fun changeRevisorDate(item: RevisorViewType)

        /**
         * Edit question and answer in type of question with specific types of questions
         *
         * @param item describe data models for question, answer and response inside ratio button
         * */
        fun editDropdownQuestion(item: TextAnswerViewType)

        /** Change answer date from basic question.
         * @param item date question`s item*/
        fun datetimeAnswer(item: TextAnswerViewType)

        /**
         * Handle click on the FinalizeChecklist button
         * */
        fun finalizeChecklist()

        /** Reads data from participant`s device and outputs them in the UI */
        fun onViewCreated(assignmentId: String, isRequiredQuestions: Boolean)

        /**Shows translation of question if there is one. */
        fun showTranslation(item: QuestionDescriptionViewType)
    }

    /**
     * Results come back through closures rather than return values. The exceptions are
     * getAssignmentState, getQuestionsCount and getIndexOfFirstRequiredQuestion, which return
     * directly. Several closures report added items, deleted items and a nested
     * ArrayList<ArrayList<Int>> together, so a caller must apply all three to keep the adapter
     * consistent. questionChange takes the signature as a Bitmap, while Repository.changeQuestion
     * takes it as a String. The conversion therefore happens in the implementation of this layer.
     */
    interface Interactor {
        /**
         * Collapse deficiency revisor`s item in checklist.
         *
         * @param item adapter`s item which is on touched.
         * @param changeQuestionComponents closure is called to return result from repository.
         */
        fun collapseHeader(
            assignmentId: String,
            isRequiredQuestions: Boolean,
            item: QuestionDescriptionViewType,
            changeQuestionComponents: (changedComponents: List<UpdateComponent>, insertedComponents: List<UpdateComponent>, deletedComponents: ArrayList<ArrayList<Int>>) -> Unit,
        )

        /**
         * The function is called to show data outside the app.
         *
         * @param returnData closure is called to return data from repository.
         */
        fun getTourIdAndCheckListNameFor(
            assignmentId: String, returnData: (tourDataId: String, checkListName: String) -> Unit
        )

        /**
         * Change question in data base with returned data
         *
         * @param assignmentId filed of foreign key for assignment
         * @param globalSignatureBitmap will be pasted in button`s text view
         * @param item describe changeable data for data base
         * @param changeQuestionComponents closure which is called when data a return from repository
         */
        fun questionChange(
            assignmentId: String,
            globalSignatureBitmap: Bitmap?,
            isRequiredQuestions: Boolean,
            item: ChangeComponent,
            changeQuestionComponents: (changedComponents: List<UpdateComponent>, insertedComponents: List<UpdateComponent>, deletedComponents: ArrayList<ArrayList<Int>>) -> Unit
        )

        /**
         * Change Commentary in data base with returned data
         *
         * @param item describe changeable data for data base
         * @param changeQuestionComponents closure which is called when data a return from repository
         */
        fun commentaryChange(
            item: ChangeComponent,
            isRequiredQuestions: Boolean,
            changeQuestionComponents: (changedComponents: List<UpdateComponent>) -> Unit
        )

        /**
         * Change Revisor in data base with returned data
         *
         * @param changeQuestionComponents closure which is called when data a return from repository
         */
        fun changeRevisor(
            isRequiredQuestions: Boolean,
            assignmentId: String,
            questionId: String,
            index: Int,
            revisorDate: Date?,
            revisorFieldType: RevisorFieldType,
            changeQuestionComponents: (changedComponents: List<UpdateComponent>) -> Unit
        )

        /**
         * Delete question
         *
         * @param item it has questionId that is in data base
         * @param changeQuestionComponents closure which is called when data a return from repository
         */
        fun deleteQuestion(
            item: UtilitiesViewType, changeQuestionComponents: (deletedComponents: ArrayList<ArrayList<Int>>) -> Unit
        )

        /**
         * Add question
         *
         * @param changeQuestionComponents closure which is called when data a return from repository
         */
        fun addNeuQuestion(
            assignmentId: String, changeQuestionComponents: (insertedComponents: List<UpdateComponent>, position: Int) -> Unit
        )

        /**
         * Finalize the checklist of the assignment
         *
         * @param changeQuestionComponents closure which is called when data a return from repository
         */
        fun finalizeChecklist(
            assignmentId: String,
            changeQuestionComponents: (changedComponents: List<UpdateComponent>, errorText: String, hasRequiredQuestions: Boolean) -> Unit
        )

        /**
         * Render Question, Answer, Revisor, Description and Commentary in ScanBarCode Snack bar model
         *
         * @param dropQuestion closure which return all data from Snack bar which describe components of the checklist
         */
        fun getSnackBarQuestion(
            item: TextAnswerViewType,
            dropQuestion: (helpText: String, dropDownOptions: ArrayList<String>, selectedOption: Int) -> Unit
        )

        /**
         * Render Question, Answer, Revisor, Description and Commentary in SnackBar DeficiencyType model
         *
         * @param dropQuestion closure which return all data from Snack bar which describe components of the checklist
         */
        fun getSnackBarDeficiencyType(
            item: RevisorViewType,
            assignmentId: String,
            dropQuestion: (helpText: String, dropDownOptions: ArrayList<String>, selectedOption: Int) -> Unit
        )

        /**
         * Render components for snack bar model for revisor
         *
         * @param dropQuestion closure which return all data from Snack bar wich describe`s components of the checklist
         */
        fun getSnackBarRevisor(
            assignmentId: String, item: RevisorViewType, dropQuestion: (dropDownOptions: ArrayList<String>, selectedOption: Int) -> Unit
        )

        /** Returns the state of the assignment.
         * @param assignmentId used to find the assignment */
        fun getAssignmentState(assignmentId: String): String

        /**
         * Looks up the attachment of the item.
         *
         * @param item it has questionId that is in data base
         * @param attachmentPath closure to return path to attachment
         * @param alert closure to show alert if attachment path is not found.
         */
        fun getAttachment(
            context: Context,
            assignmentID: String,
            item: UtilitiesViewType,
            attachmentPath: (String) -> Unit,
            alert: (alertMessage: Int) -> Unit
        )

        /** Returns the number of questions of the assignment. */
        fun getQuestionsCount(assignmentID: String): Int

        /**
         * Repository.getQuestionsComponent returns an untyped List<*>, but this closure takes
         * List<ViewType<*>>. The elements must be turned into ViewType items before the closure is
         * called. Unlike most lookups here, getIndexOfFirstRequiredQuestion below takes no
         * assignment id.
         */
        fun getQuestionsComponent(assignmentId: String, isRequiredQuestions: Boolean, questionComponents: (items: List<ViewType<*>>) -> Unit)

        /** Returns the index of the first required question. */
        val indexOfFirstRequiredQuestion: Int
    }

    /**
     * Unlike Interactor, these methods mostly return their results directly. The exceptions are
     * getRevisor and checkRequiredQuestion, which use closures. The isRequiredQuestions flag
     * passed to the change methods and to getQuestionsComponent is forwarded unchanged from the
     * Interactor calls with the same flag.
     */
    interface Repository {

        /**
         * Delivers the revisors together with the FAAnswer of the same question in one callback,
         * so both are read in a single lookup.
         */
        fun getRevisor(
            assignmentId: String, questionId: String, returnData: (revisors: ArrayList<FARevisor>, answer: FAAnswer) -> Unit
        )

        /**
         * Returns null when no assignment matches the id, and callers must handle that case.
         */
        fun getAssignmentFor(assignmentId: String): FAAssignment?

        fun getAssignmentStateForId(assignmentId: String): String

        /**
         * Repository side of Interactor.getQuestionsCount, with the same id argument.
         */
        fun getQuestionsCount(assignmentId: String): Int

        /**
         * The element type is left open (List<*>). A caller cannot rely on every element being a
         * ViewType without checking.
         */
        fun getQuestionsComponent(assignmentId: String, isRequiredQuestions: Boolean): List<*>

        /**
         * Collapse deficiency revisor`s item in checklist.
         *
         * @param item adapter`s item which is on touched.
         */
        fun collapseHeader(assignmentId: String, isRequiredQuestions: Boolean, item: QuestionDescriptionViewType): List<ViewType<*>>

        /**
         * Change Revisor in data base
         * @param questionId is QuestionId in the data base.
         * @param revisorDate is the date which is set in the data base
         * */
        fun changeRevisor(
            isRequiredQuestions: Boolean,
            assignmentId: String,
            questionId: String,
            index: Int,
            revisorDate: Date?,
            revisorFieldType: RevisorFieldType
        ): List<ViewType<*>>

        /**
         * Change question in data base
         *
         * @param assignmentId filed of foreign key for assignment
         * @param globalSignature changeable answer for signature buttons
         * @param changeComponent describe changeable component`s data
         */
        fun changeQuestion(
            assignmentId: String,
            isRequiredQuestions: Boolean,
            globalSignature: String?,
            changeComponent: ChangeComponent
        ): List<ViewType<*>>

        /**
         * Change Commentary in data base
         *
         * @param changeComponent describe changeable component`s data.
         */
        fun changeCommentary(changeComponent: ChangeComponent, isRequiredQuestions: Boolean): List<ViewType<*>>

        /**
         * Check is question a required component
         *
         * @param assignmentId filed of foreign key for assignment
         * @param required closure is called to return result from repository.
         */
        fun checkRequiredQuestion(
            assignmentId: String,
            required: (
                descriptions: List<RequiredComponent>,
                images: List<RequiredComponent>,
                revisors: List<RequiredComponent>
            ) -> Unit
        )

        /**
         * Add question in list
         */
        fun addNewQuestionTo(assignmentID: String): List<ViewType<*>>

        /**
         * Delete question from data base
         *
         * @param questionId is QuestionId in the data base.
         */
        fun deleteQuestionFor(questionId: String): Boolean

        /** Finds the question with the given id. */
        fun getQuestionFor(id: String): FAQuestion?
    }

}
