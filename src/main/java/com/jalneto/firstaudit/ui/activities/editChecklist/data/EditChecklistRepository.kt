/*
 * Builds and updates the row list of a checklist editing screen from Realm data. getComponentFor
 * turns each question of an assignment's checklist into a description row, answer rows, optional
 * revisor rows and a utilities row. getQuestionsComponent builds the full list. changeQuestion,
 * collapseHeader, changeRevisor, changeCommentary and addNewQuestionTo write the user's edit to
 * Realm at once and return only the affected rows, tagged Inserted, Changed or Deleted so the
 * screen can patch its list. Dependency visibility is stored on each question as
 * isVisibleForDependency and recomputed by checkQuestionDependency in list order, so later
 * questions see the updated flags of earlier ones. Header collapsing stores isVisible on the
 * header and on the non-header questions after it, and getCollapseHeader marks header rows that
 * have questions under them.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.MVAnswer
import com.jalneto.firstaudit.domain.model.MVChangeStateQuestion
import com.jalneto.firstaudit.domain.model.MVQuestionDescription
import com.jalneto.firstaudit.domain.model.MVRevisor
import com.jalneto.firstaudit.domain.model.MVUtilities
import com.jalneto.firstaudit.domain.model.QuestionStateType
import com.jalneto.firstaudit.domain.model.RevisorFieldType
import com.jalneto.firstaudit.domain.model.TodoState
import com.jalneto.firstaudit.dpModel.ChangeComponent
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FADependencyItem
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FARevisor
import com.jalneto.firstaudit.dpModel.FATodo
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.margin
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.EditChecklistHelper
import com.jalneto.firstaudit.ui.activities.editChecklist.EditChecklistContract
import com.jalneto.firstaudit.ui.activities.editChecklist.RequiredComponent
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ButtonViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.DeleteViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.QuestionDescriptionViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.RevisorViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.SingleMultipleAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.TextAnswerViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.UtilitiesViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.YesNoNotRelevantAnswerViewType
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryFirst

import io.realm.RealmList

import java.io.File
import java.util.Date

/**
 * Realm repository behind the edit screen contract. The constructor's assignmentId is read only
 * inside getComponentFor, to look up the assignment's deficiency type list; the public methods
 * take their own assignment ID parameter.
 */
class EditChecklistRepository(val assignmentId: String) : EditChecklistContract.Repository {

    /**
     * Returns the stored state string of the assignment, or an empty string when no assignment has
     * that id.
     */
    override fun getAssignmentStateForId(assignmentId: String): String {
        return FAAssignment().queryFirst {
            equalTo("id", assignmentId)

        }?.state ?: ""
    }

    override fun getAssignmentFor(assignmentId: String): FAAssignment? {
        return FAAssignment().queryFirst {
            equalTo("id", assignmentId)

        }
    }

    /**
     * Looks up a question by questionID across all stored questions, not only those of one
     * assignment; null when none matches.
     */
    override fun getQuestionFor(id: String): FAQuestion? {
        return FAQuestion().queryFirst {
            equalTo("questionID", id)

        }
    }

    /**
     * Counts the questions of the assignment's checklist; 0 when the assignment, its checklist or
     * its question list is missing.
     */
    override fun getQuestionsCount(assignmentId: String): Int {
        return FAAssignment().queryFirst {
            equalTo("id", assignmentId)

        }?.faChecklist?.faQuestions?.size ?: 0
    }

    override fun getQuestionsComponent(assignmentId: String, isRequiredQuestions: Boolean): List<ViewType<*>> {
        val questionsComponent = arrayListOf<ViewType<*>>()
        FAAssignment().queryFirst {
            equalTo("id", assignmentId)

        }?.let { mAssignment ->
            if (mAssignment.state != "inbearbeitung") {
                // Setting the state here means that, as long as it stays "inbearbeitung", later
                // calls skip this whole block and leave the stored collapse state alone.
                mAssignment.state = "inbearbeitung"
                mAssignment.createOrUpdate()

                FATodo().queryFirst {
                    equalTo("todoAssignments.id", assignmentId)

                }?.let { mToDo ->
                    mToDo.state = TodoState.EDIT.state
                    mToDo.editAt = Date()
                    mToDo.createOrUpdate()
                }

                // Each header is flipped, and every later non-header question takes the header's
                // new value. Headers are handled in list order, so a later header's pass
                // overwrites an earlier one and each question ends up matching the nearest header
                // above it. Example: H1 true, Q1, H2 false, Q2 becomes H1 false with Q1 and Q2
                // false, then H2 true with Q2 true, leaving Q1 false and Q2 true.
                if (configurationModules.enabledModules.kopfzeileEinklappen) {
                    mAssignment.faChecklist?.faQuestions?.let { questions: RealmList<FAQuestion> ->
                        questions.forEachIndexed { index, it: FAQuestion ->
                            if (it.type.equals("header", true)) {
                                it.isVisible = !it.isVisible
                                it.createOrUpdate()
                                val questionSize = questions.size
                                if (index + 1 < questionSize) {
                                    for (j in (index + 1) until questionSize) {
                                        val nextQuestion = questions.getOrNull(j)
                                        // Only questions whose value actually differs are written
                                        // back.
                                        if (nextQuestion != null && !nextQuestion.type.equals("header", true)
                                            && nextQuestion.isVisible != it.isVisible
                                        ) {
                                            nextQuestion.isVisible = it.isVisible
                                            nextQuestion.createOrUpdate()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Questions are visited in list order, so a dependency on an earlier question is
            // checked against that question's flag as just updated in this same pass.
            mAssignment.faChecklist?.faQuestions?.let { questions ->

                questions.forEach { question ->

                    val isVisible = checkQuestionDependency(questions, question)
                    // The dependency result is written back only when it changed;
                    // checkDependencyForChangeQuestion and collapseHeader later read this stored
                    // flag.
                    if (isVisible != question.isVisibleForDependency) {
                        question.isVisibleForDependency = isVisible
                        question.createOrUpdate()
                    }
                    // A question hidden by its dependencies is left out entirely. A collapsed
                    // question is left out too, but a header is kept so it can be expanded again.
                    // reviseType falls back to -1 when the checklist is missing, which turns off
                    // the revisor rows.
                    if (isVisible && (question.isVisible || question.type == "header")) {
                        questionsComponent.addAll(
                            getComponentFor(
                                question,
                                isRequiredQuestions,
                                mAssignment.faChecklist?.reviseType ?: -1
                            )
                        )
                    }
                }
            }

        }

        // The button row always goes last, after every question row.
        if (configurationModules.enabledModules.begehungsFragen) {
            //add Button Manuell neu Frage
            questionsComponent.add(ButtonViewType())
        }

        // Header rows get their expand icon flag here, based on the question that follows each
        // header in the checklist.
        return getCollapseHeader(assignmentId, questionsComponent)
    }

    /**
     * Applies one answer edit and returns the rows to refresh. The changed answer is taken by its
     * index in the question's answers, or by answerId when componentIndex is -1. The result holds
     * this question's answer rows, a leading description row in required mode, revisor rows for
     * reviseType 3, and rows for other questions whose dependency visibility flipped. If no row
     * was produced, no revisor or dependency work is done and an empty list is returned.
     */
    override fun changeQuestion(
        assignmentId: String,
        isRequiredQuestions: Boolean,
        globalSignature: String?,
        changeComponent: ChangeComponent
    ): List<ViewType<*>> {
        Log.d(
            "changeQuestion",
            "assignmentId:" + assignmentId + ", questionId: " + changeComponent.questionId + ", componentId:" + changeComponent.componentId + ", change:" + changeComponent.change
        )
        val changedAnswer = arrayListOf<ViewType<*>>()

        FAQuestion().queryFirst {
            equalTo("questionID", changeComponent.questionId)

        }?.let { mQuestion ->
            globalSignature?.let {
                // A signature passed in is stored on the question before the answer change,
                // whether or not the answer is found.
                mQuestion.globalSignature = globalSignature
                mQuestion.createOrUpdate()
            }

            val answer = if (changeComponent.componentIndex != -1) {
                mQuestion.faAnswers.getOrNull(changeComponent.componentIndex)
            } else {
                FAAnswer().queryFirst {
                    equalTo("answerId", changeComponent.componentId)

                }
            }

            // true when the change was applied to an answer of this question type
            val isAnswerHandled = when {
                mQuestion.type.equals("singlechoice", true) -> {
                    if (answer != null) {
                        // Answer 0 holds the question text, shown as the description row, so it is
                        // skipped. Every other answer except the chosen one is cleared to "0" and
                        // sent as a Changed row.
                        mQuestion.faAnswers.forEachIndexed { index, faAnswer ->
                            if (index > 0 && faAnswer.answerId != answer.answerId && faAnswer.answer != "0") {
                                faAnswer.answer = "0"
                                faAnswer.createOrUpdate()
                                val answerViewType = SingleMultipleAnswerViewType(
                                    MVAnswer(
                                        faAnswer.answerId,
                                        faAnswer.answer,
                                        faAnswer.name,
                                        mQuestion.type
                                    ), mQuestion.questionID, mQuestion.sortNumber, mQuestion.margin(), QuestionStateType.Changed
                                )
                                changedAnswer.add(answerViewType)
                            }
                        }

                        // Toggle: an answer that is "0" or differs from the change takes the
                        // change, otherwise it goes back to "0". Example: stored "1" with change
                        // "1" gives "0"; stored "0" with change "1" gives "1".
                        answer.answer = if (answer.answer == "0" || answer.answer != changeComponent.change) {
                            changeComponent.change
                        } else {
                            "0"
                        }
                        answer.createOrUpdate()
                        val answerViewType = SingleMultipleAnswerViewType(
                            MVAnswer(
                                answer.answerId,
                                answer.answer,
                                answer.name,
                                mQuestion.type
                            ), mQuestion.questionID, mQuestion.sortNumber, mQuestion.margin(), QuestionStateType.Changed
                        )
                        changedAnswer.add(answerViewType)
                        true
                    } else {
                        false
                    }
                }
                mQuestion.type.equals("multiplechoice", true) -> {
                    if (answer != null) {
                        // Same toggle as single choice, but the other answers keep their values,
                        // so several can be set at once.
                        answer.answer = if (answer.answer == "0" || answer.answer != changeComponent.change) {
                            changeComponent.change
                        } else {
                            "0"
                        }
                        answer.createOrUpdate()
                        val answerViewType = SingleMultipleAnswerViewType(
                            MVAnswer(
                                answer.answerId,
                                answer.answer,
                                answer.name,
                                mQuestion.type
                            ), mQuestion.questionID, mQuestion.sortNumber, mQuestion.margin(), QuestionStateType.Changed
                        )
                        changedAnswer.add(answerViewType)
                        true
                    } else {
                        false
                    }
                }
                // Basic dropdown keeps the selection in the first answer. Every later answer is
                // reset to "0", the chosen one (index above 0) is set to "1", and its name is
                // copied into the first answer's value. Example: picking index 2 named "B" gives
                // answers[2] = "1" and answers[0].answer = "B". Index 0 or a missing answer clears
                // the first answer to an empty string. This branch counts as handled even when no
                // answer is found.
                mQuestion.type.equals("basicdropdown", true) -> {
                    //only the first Answer can change
                    mQuestion.faAnswers.forEachIndexed { index, faAnswer ->
                        if (index > 0 && faAnswer.answer != "0") {
                            faAnswer.answer = "0"
                            faAnswer.createOrUpdate()
                        }
                    }

                    mQuestion.faAnswers.firstOrNull()?.let { firstAnswer ->
                        val newFirstAnswer = when {
                            answer != null && changeComponent.componentIndex > 0 -> {
                                answer.answer = "1"
                                answer.createOrUpdate()
                                answer.name
                            }
                            else -> ""
                        }

                        // A row is sent only when the first answer's value really changes, so
                        // picking the same entry twice returns no answer row.
                        if (firstAnswer.answer != newFirstAnswer) {
                            firstAnswer.answer = newFirstAnswer
                            firstAnswer.createOrUpdate()
                            val mAnswerViewType = MVAnswer(
                                firstAnswer.answerId,
                                firstAnswer.answer,
                                firstAnswer.name,
                                mQuestion.type
                            )
                            val answerViewType =
                                TextAnswerViewType(
                                    mAnswerViewType, mQuestion.questionID, mQuestion.sortNumber, mQuestion.margin(),
                                    QuestionStateType.Changed
                                )
                            changedAnswer.add(answerViewType)
                        }
                    }
                    true
                }
                mQuestion.type.equals("dropdown", true) -> {
                    if (answer != null) {
                        // The value is replaced without toggling. A row is sent only when the
                        // value differs, but the change still counts as handled.
                        if (answer.answer != changeComponent.change) {
                            answer.answer = changeComponent.change
                            answer.createOrUpdate()
                            val mAnswerViewType = MVAnswer(answer.answerId, answer.answer, answer.name, mQuestion.type)
                            val answerViewType =
                                TextAnswerViewType(
                                    mAnswerViewType, mQuestion.questionID, mQuestion.sortNumber, mQuestion.margin(),
                                    QuestionStateType.Changed
                                )
                            changedAnswer.add(answerViewType)
                        }
                        true
                    } else {
                        false
                    }
                }
                mQuestion.type == "ok_nok" || mQuestion.type == "yes_no" || mQuestion.type == "yes_no_not" -> {
                    if (answer != null) {
                        // Toggle: sending the value already stored clears it to an empty string;
                        // any other value replaces it. Example: stored "x" with change "x" gives
                        // ""; stored "" with change "x" gives "x".
                        answer.answer = if (answer.answer != "" && answer.answer == changeComponent.change) {
                            ""
                        } else {
                            changeComponent.change
                        }
                        answer.createOrUpdate()
                        val answerViewType = YesNoNotRelevantAnswerViewType(
                            MVAnswer(
                                answer.answerId,
                                answer.answer,
                                answer.name,
                                mQuestion.type
                            ), mQuestion.questionID, mQuestion.sortNumber, mQuestion.margin(), QuestionStateType.Changed
                        )
                        changedAnswer.add(answerViewType)
                        true
                    } else {
                        false
                    }
                }
                mQuestion.type == "qrcode" || mQuestion.type == "geocoordinates" || mQuestion.type == "datetime" -> {
                    // Here an unchanged value counts as not handled, so no description row is
                    // added for it.
                    if (answer != null && answer.answer != changeComponent.change) {
                        answer.answer = changeComponent.change
                        answer.createOrUpdate()
                        val mAnswerViewType = MVAnswer(answer.answerId, answer.answer, answer.name, mQuestion.type)
                        val answerViewType =
                            TextAnswerViewType(
                                mAnswerViewType, mQuestion.questionID, mQuestion.sortNumber, mQuestion.margin(),
                                QuestionStateType.Changed
                            )
                        changedAnswer.add(answerViewType)
                        true
                    } else {
                        false
                    }
                }
                else -> {
                    if (answer != null) {
                        // An empty change never overwrites a stored value, but the answer row is
                        // still returned as Changed.
                        if (!changeComponent.change.equals("") && answer.answer != changeComponent.change) {
                            answer.answer = changeComponent.change
                            answer.createOrUpdate()
                        }
                        val mAnswerViewType = MVAnswer(answer.answerId, answer.answer, answer.name, mQuestion.type)
                        changedAnswer.add(
                            TextAnswerViewType(
                                mAnswerViewType, mQuestion.questionID, mQuestion.sortNumber, mQuestion.margin(),
                                QuestionStateType.Changed
                            )
                        )
                        true
                    } else {
                        false
                    }
                }
            }

            // In required mode the description row is rebuilt and put first, so its required flag
            // from EditChecklistHelper reflects the new answer.
            if (isRequiredQuestions && isAnswerHandled && mQuestion.type != "header") {
                mQuestion.faAnswers.firstOrNull()?.let {
                    val data = MVQuestionDescription(
                        it.name, false, mQuestion.type, mQuestion.isVisible, mQuestion.translation
                            ?: "", EditChecklistHelper.isRequiredQuestion(mQuestion.questionID)
                    )

                    changedAnswer.add(
                        0, QuestionDescriptionViewType(
                            data,
                            mQuestion.questionID,
                            margin = mQuestion.margin(),
                            sortNumber = mQuestion.sortNumber,
                            QuestionStateType.Changed
                        )
                    )
                }
            }
        }

        // Revisor and dependency work runs only when some row changed; the question is read again
        // from Realm here.
        if (changedAnswer.size > 0) {

            FAAssignment().queryFirst {
                equalTo("id", assignmentId)

            }?.let { mAssignment ->

                //Revise Question for Type 3
                FAQuestion().queryFirst {
                    equalTo("questionID", changeComponent.questionId)

                }?.let { mQuestion ->
                    val isRevise = mAssignment.faChecklist?.reviseType == 3
                    // With reviseType 3, a question that is a deficiency, or whose deficiency
                    // value is -1 as in the list build, gets revisor rows. Any other question loses
                    // its revisor, end date and deficiency type, and its revisor row is sent as
                    // Deleted.
                    if (isRevise && mQuestion.type != "header") {
                        val isDeficiency = mQuestion.deficiency == -1 || EditChecklistHelper.isDeficiency(mQuestion.questionID)
                        mQuestion.faAnswers.firstOrNull()?.let { answer ->
                            if (isDeficiency) {
                                val revisor = answer.revisor
                                // The name joins firstname and lastname with a space, using an
                                // empty string for a missing part; no revisor gives an empty name.
                                val revisorName = revisor?.let { "${revisor.firstname ?: ""} ${revisor.lastname ?: ""}" } ?: ""
                                // With the deficiencyTypeList module on and types defined on the
                                // assignment, a second row for the deficiency type follows the
                                // revisor row.
                                if (configurationModules.enabledModules.deficiencyTypeList && mAssignment.deficiencyTypeList.size > 0) {
                                    val revisor = MVRevisor(revisorName, answer.revisorEndDate, isDeficiencyType = false)
                                    val deficiencyType = MVRevisor(deficiencyType = mQuestion.deficiencyType, isDeficiencyType = true)
                                    changedAnswer.add(RevisorViewType(revisor, mQuestion.questionID, sortNumber = mQuestion.sortNumber, margin = mQuestion.margin(), QuestionStateType.Inserted))
                                    changedAnswer.add(RevisorViewType(deficiencyType, mQuestion.questionID, sortNumber = mQuestion.sortNumber, margin = mQuestion.margin(), QuestionStateType.Inserted))
                                } else {
                                    val revisor = MVRevisor(revisorName, answer.revisorEndDate, isDeficiencyType = false)
                                    changedAnswer.add(RevisorViewType(revisor, mQuestion.questionID, sortNumber = mQuestion.sortNumber, margin = mQuestion.margin(), QuestionStateType.Inserted))
                                }
                            } else {
                                answer.revisor = null
                                answer.revisorEndDate = null
                                answer.createOrUpdate()
                                mQuestion.deficiencyType = ""
                                mQuestion.createOrUpdate()
                                changedAnswer.add(RevisorViewType(MVRevisor(isDeficiencyType = false), mQuestion.questionID, sortNumber = mQuestion.sortNumber, margin = mQuestion.margin(), QuestionStateType.Deleted))
                            }
                        }
                    }

                    // changedQuestion is looked up in the checklist's own list. When the question
                    // is not in it, null is passed on and checkDependencyForChangeQuestion returns
                    // no rows, since it then only compares stored flags with themselves.
                    mAssignment.faChecklist?.faQuestions?.let { questions ->
                        val changedQuestion = questions.firstOrNull { it.questionID == changeComponent.questionId }
                        changedAnswer.addAll(
                            checkDependencyForChangeQuestion(
                                questions,
                                changedQuestion,
                                mAssignment.faChecklist?.reviseType ?: -1
                            )
                        )
                    }
                }
            }

        }

        // Header icon flags are set on any header description rows in the result.
        return getCollapseHeader(assignmentId, changedAnswer)
    }

    /**
     * Rebuilds only the utilities row of the question from values already stored on it, including
     * the image count of the first answer; nothing is written to Realm here. Returns an empty list
     * when the question or its first answer is missing.
     */
    override fun changeCommentary(changeComponent: ChangeComponent, isRequiredQuestions: Boolean): List<ViewType<*>> {
        val result = arrayListOf<ViewType<*>>()
        FAQuestion().queryFirst {
            equalTo("questionID", changeComponent.questionId)

        }?.let { mQuestion ->
            mQuestion.faAnswers.firstOrNull()?.let { mAnswer ->
                val data = MVUtilities(
                    mAnswer.answerId,
                    mQuestion.showCommentField,
                    mQuestion.showPhotoField,
                    mQuestion.isNewAdded,
                    mQuestion.infoBox,
                    mQuestion.commentary,
                    mAnswer.faImage.size,
                    if (isRequiredQuestions) EditChecklistHelper.isRequiredImage(mQuestion.questionID) else false
                )
                val utilitiesViewType = UtilitiesViewType(
                    data,
                    mQuestion.questionID,
                    sortNumber = mQuestion.sortNumber,
                    margin = mQuestion.margin(),
                    QuestionStateType.Changed
                )

                result.add(utilitiesViewType)
            }
        }

        return result
    }

    /**
     * Appends new questions to the end of the checklist: a qrcode question when
     * begehungsfragenMitQRCode is on, then a textbox question, both returned as Inserted rows.
     * With kopfzeileEinklappen on and a header as the last question, the new questions take that
     * header's collapse state, and the header row is returned first as Changed. The assignment is
     * saved once, after both questions are in its list.
     */
    override fun addNewQuestionTo(assignmentID: String): List<ViewType<*>> {
        val questionArray = arrayListOf<ViewType<*>>()

        FAAssignment().queryFirst {
            equalTo("id", assignmentID)

        }?.let { mAssignment ->

            var isVisible = true

            mAssignment.faChecklist?.faQuestions?.let {
                // An empty question list stops this block, leaving the new questions visible.
                val lastQuestion = it.lastOrNull() ?: return@let
                if (configurationModules.enabledModules.kopfzeileEinklappen && lastQuestion.type.equals("header", true)) {
                    isVisible = lastQuestion.isVisible
                    if (lastQuestion.isVisibleForDependency) {
                        questionArray.addAll(
                            getComponentFor(
                                lastQuestion,
                                false,
                                mAssignment.faChecklist?.reviseType ?: -1,
                                QuestionStateType.Changed
                            )
                        )
                    }
                }
            }

            // The qrcode question is built and added before the textbox one, so its sortNumber is
            // one lower.
            if (configurationModules.enabledModules.begehungsfragenMitQRCode) {
                //QRCode
                val qRCodeQuestion = createNeuQuestionForType("qrcode", mAssignment).also {
                    it.isVisible = isVisible
                }
                mAssignment.faChecklist?.faQuestions?.add(qRCodeQuestion)
                questionArray.addAll(getComponentFor(qRCodeQuestion, false, mAssignment.faChecklist?.reviseType ?: -1, QuestionStateType.Inserted))

            }

            //Text
            val textQuestion = createNeuQuestionForType("textbox", mAssignment).also {
                it.isVisible = isVisible
            }
            mAssignment.faChecklist?.faQuestions?.add(textQuestion)
            questionArray.addAll(getComponentFor(textQuestion, false, mAssignment.faChecklist?.reviseType ?: -1, QuestionStateType.Inserted))

            mAssignment.createOrUpdate()
        }
        return questionArray
    }

    /**
     * Deletes every question with this questionID and reports success when no such question is
     * found afterwards.
     */
    override fun deleteQuestionFor(questionId: String): Boolean {
        FAQuestion().delete {
            equalTo("questionID", questionId)

        }

        return FAQuestion().query {
            equalTo("questionID", questionId)

        }.isEmpty()
    }

    /**
     * Toggles the collapse state of the tapped header and of the non-header questions below it, up
     * to the next header. Returns the header row as Changed, then, for each question whose state
     * flipped, either its full rows as Inserted or a DeleteViewType. Returns an empty list when
     * kopfzeileEinklappen is off, or when the assignment, its question list or the header is not
     * found.
     */
    override fun collapseHeader(
        assignmentId: String,
        isRequiredQuestions: Boolean,
        item: QuestionDescriptionViewType
    ): List<ViewType<*>> {
        val questionArray = arrayListOf<ViewType<*>>()

        if (configurationModules.enabledModules.kopfzeileEinklappen) {

            val mAssignment = FAAssignment().queryFirst {
                equalTo("id", assignmentId)

            } ?: return questionArray

            val mQuestions = mAssignment.faChecklist?.faQuestions ?: return arrayListOf()

            FAQuestion().queryFirst {
                equalTo("questionID", item.questionID())

            }?.let { headerQuestion ->
                val index = mQuestions.indexOfFirst { it.questionID == headerQuestion.questionID }
                if (index != -1) {
                    // The new state is saved before the rows below are built, since the following
                    // questions copy it.
                    headerQuestion.isVisible = !headerQuestion.isVisible
                    Log.d("Viper", "headerQuestion is Visible:" + headerQuestion.isVisible)
                    headerQuestion.createOrUpdate()


                    // The header row is built from the tapped item's description and type, plus
                    // the new visibility and the header's translation; its required flag is always
                    // false.
                    val data = MVQuestionDescription(
                        description = item.data().description,
                        true,
                        item.data().type,
                        headerQuestion.isVisible,
                        translation = headerQuestion.translation ?: "",
                        false
                    )
                    val questionDescriptionViewType = QuestionDescriptionViewType(
                        data,
                        item.questionID(),
                        margin = item.margin,
                        sortNumber = item.sortNumber(),
                        QuestionStateType.Changed
                    )
                    questionArray += questionDescriptionViewType

                    //change Visibility to others Question till first Header
                    val questionSize = mQuestions.size
                    if ((index + 1) < questionSize) {
                        for (j in (index + 1) until questionSize) {
                            val question = mQuestions.getOrNull(j) ?: continue
                            // The walk ends at the next header, so only the questions of this
                            // section change.
                            if (question.type.equals("header", true)) {
                                return questionArray
                            } else if (question.isVisible != headerQuestion.isVisible) {
                                question.isVisible = headerQuestion.isVisible
                                question.createOrUpdate()
                                if (question.isVisible && question.isVisibleForDependency) {
                                    Log.d("Viper", "question is Visible:" + question.isVisible)
                                    questionArray.addAll(
                                        getComponentFor(
                                            question,
                                            isRequiredQuestions,
                                            mAssignment.faChecklist?.reviseType ?: -1,
                                            QuestionStateType.Inserted
                                        )
                                    )
                                } else if (question.isVisibleForDependency) {
                                    Log.d("Viper", "question is not Visible:" + question.isVisible)
                                    questionArray.add(DeleteViewType(question.questionID))
                                }
                            }
                        }
                    }
                }
            }
        }
        return questionArray
    }

    /**
     * Passes the checklist's revisors and the question's first answer to returnData. The list is
     * empty when the assignment or its revisors are missing. The callback is not called when the
     * question or its first answer is missing.
     */
    override fun getRevisor(
        assignmentId: String,
        questionId: String,
        returnData: (ArrayList<FARevisor>, FAAnswer) -> Unit
    ) {
        val revisorList = arrayListOf<FARevisor>()
        FAAssignment().queryFirst { equalTo("id", assignmentId) }
            ?.faChecklist?.faRevisors?.let { revisor ->
                revisor.forEach {
                    revisorList.add(it)
                }
            }

        getQuestionFor(questionId)?.faAnswers?.let { faAnswer ->
            faAnswer.firstOrNull()?.let {
                returnData(revisorList, it)
            }
        }
    }

    /**
     * Writes one revisor field and returns the refreshed revisor row. DEFICIENCY picks a
     * deficiency type from the assignment's list by index, NAME picks a revisor from the
     * checklist's revisors by index, and any other field type stores revisorDate as the end date.
     * Returns an empty list when the question is missing, when the assignment is missing for
     * DEFICIENCY, or when the first answer is missing otherwise.
     */
    override fun changeRevisor(
        isRequiredQuestions: Boolean,
        assignmentId: String,
        questionId: String,
        index: Int,
        revisorDate: Date?,
        revisorFieldType: RevisorFieldType
    ): List<ViewType<*>> {
        val revisorData = arrayListOf<ViewType<*>>()

        FAQuestion().queryFirst {
            equalTo("questionID", questionId)

        }?.let { mQuestion ->

            if (revisorFieldType == RevisorFieldType.DEFICIENCY) {
                // The type is picked from the assignment's deficiencyTypeList; an index outside
                // it, such as -1, stores an empty string.
                FAAssignment().queryFirst {
                    equalTo("id", assignmentId)

                }?.let { mAssignment ->
                    mQuestion.deficiencyType = mAssignment.deficiencyTypeList.getOrNull(index) ?: ""
                    mQuestion.createOrUpdate()

                    revisorData.add(
                        RevisorViewType(
                            MVRevisor(deficiencyType = mQuestion.deficiencyType, isDeficiencyType = true),
                            questionId = mQuestion.questionID,
                            sortNumber = mQuestion.sortNumber,
                            margin = mQuestion.margin(),
                            QuestionStateType.Changed
                        )
                    )
                }
            } else {
                mQuestion.faAnswers.firstOrNull()?.let { mAnswer ->
                    if (revisorFieldType == RevisorFieldType.NAME) {
                        // An out-of-range index sets the revisor to null, which clears it. If the
                        // assignment is missing, the revisor stays as it was, but the answer is
                        // still saved.
                        FAAssignment().queryFirst {
                            equalTo("id", assignmentId)

                        }?.let { mAssignment ->
                            mAnswer.revisor = mAssignment.faChecklist?.faRevisors?.getOrNull(index)
                        }
                    } else {
                        // A null date clears the end date.
                        mAnswer.revisorEndDate = revisorDate
                    }
                    mAnswer.createOrUpdate()

                    // In required mode the row is flagged while the revisor or the end date is
                    // still empty; example: a revisor set but no end date gives true.
                    val isInvalid = isRequiredQuestions && (mAnswer.revisor == null || mAnswer.revisorEndDate == null)

                    val mRevisor = mAnswer.revisor
                    val revisorName = mRevisor?.let { "${mRevisor.firstname ?: ""} ${mRevisor.lastname ?: ""}" } ?: ""

                    val data = MVRevisor(
                        revisorName,
                        revisorEndDate = mAnswer.revisorEndDate,
                        isRevisorRequired = isInvalid,
                        isDeficiencyType = false
                    )

                    revisorData.add(
                        RevisorViewType(
                            data, mQuestion.questionID, sortNumber = mQuestion.sortNumber, margin = mQuestion.margin(),
                            QuestionStateType.Changed
                        )
                    )
                }
            }
        }

        return revisorData
    }

    /**
     * Delegates to EditChecklistHelper.checkRequiredComponent, forwarding its three lists to the
     * caller unchanged.
     */
    override fun checkRequiredQuestion(
        assignmentId: String,
        required: (
            checks: List<RequiredComponent>,
            images: List<RequiredComponent>,
            revisors: List<RequiredComponent>
        ) -> Unit
    ) {
        EditChecklistHelper.checkRequiredComponent(
            assignmentId,
            required = { checks, images, revisors -> required(checks, images, revisors) }
        )
    }

    /**
     * Compares the signature drawn now with the one stored for the question, where the stored
     * value is a file path. isSame is true only when the path is non-empty, the file exists and
     * its decoded bitmap matches by Bitmap.sameAs, which compares size, config and pixels.
     * hasNoStoredSignature is true only for an empty path, so a path whose file is gone gives
     * false for both. The callback is not called when the question is missing.
     */
    fun isSameGlobalSignatures(questionId: String, globalSignatureBitmap: Bitmap, globalSignature: (isSame: Boolean, hasNoStoredSignature: Boolean) -> Unit) {
        FAQuestion().queryFirst {
            equalTo("questionID", questionId)
        }?.let { gQuestion ->
            val hasGlobalSignature = gQuestion.globalSignature.length > 0
            val globalSignatures = File(gQuestion.globalSignature)
            val isSame = if (hasGlobalSignature && globalSignatures.exists()) {
                BitmapFactory.decodeFile(globalSignatures.absolutePath)
                    .sameAs(globalSignatureBitmap)
            } else {
                false
            }

            globalSignature(isSame, !hasGlobalSignature)
        }
    }

    /**
     * Creates an unsaved question of the given type for the end of the checklist. Its sortNumber
     * is the last question's sortNumber plus 1, or 1 for an empty list. The comment and photo
     * fields are on, so getComponentFor adds a utilities row. Its single answer carries the
     * numbered label from answerNameWithCountFor, and it is stored by the caller adding it to the
     * list and saving the assignment.
     */
    private fun createNeuQuestionForType(questionType: String, mAssignment: FAAssignment): FAQuestion =
        FAQuestion().also { mQuestion ->
            mQuestion.type = questionType
            mQuestion.sortNumber = (mAssignment.faChecklist?.faQuestions?.lastOrNull()?.sortNumber ?: 0) + 1
            mQuestion.commentary = ""
            mQuestion.infoBox = ""
            mQuestion.isNewAdded = true
            mQuestion.showCommentField = true
            mQuestion.showPhotoField = true

            val emptyAnswer = FAAnswer().apply {
                name = answerNameWithCountFor(mQuestion.type, mAssignment)
            }
            mQuestion.faAnswers.add(emptyAnswer)

        }

    /**
     * Builds the label for a new question's answer: the scan label for qrcode and the general
     * label otherwise. The label is followed by one more than the number of questions of the same
     * type whose first answer name already contains it, ignoring case. Example: two textbox
     * questions already labelled with it give the label followed by 3. Questions without any
     * answer are not counted.
     */
    private fun answerNameWithCountFor(type: String, mAssignment: FAAssignment): String {
        val name = if (type == "qrcode") {
            App.instance!!.string(R.string.begehungsFragenScan)
        } else {
            App.instance!!.string(R.string.begehungsFragenLabel)
        }

        val count = mAssignment.faChecklist?.faQuestions?.count { question ->
            var isNew: Boolean = false
            question.faAnswers.getOrNull(0)?.let {
                isNew = question.type == type && it.name.contains(name, true)
            }
            isNew
        } ?: 0

        return "$name ${count + 1}"
    }

    /**
     * Re-evaluates dependency visibility after a question changed and returns rows for questions
     * whose flag flipped. Only questions with dependencies whose position (index + 1) is above the
     * changed question's sortNumber are recomputed; the others keep their stored flag and so never
     * flip. Example: with sortNumber 4, the question at index 4 is checked and the one at index 3
     * is not. All flags are saved first, and rows are built afterwards.
     */
    private fun checkDependencyForChangeQuestion(
        faQuestionArrayList: RealmList<FAQuestion>,
        changedQuestion: FAQuestion?,
        revisorType: Int
    ): List<ViewType<*>> {
        val result = arrayListOf<ViewType<*>>()
        val listChangeStateQuestion: ArrayList<MVChangeStateQuestion> = arrayListOf()

        faQuestionArrayList.forEachIndexed { index, it: FAQuestion ->
            if (it.faDependencies.size > 0) {
                val isVisible = if (changedQuestion != null && changedQuestion.sortNumber < (index + 1)) {
                    checkQuestionDependency(faQuestionArrayList, it)
                } else {
                    it.isVisibleForDependency
                }

                if (isVisible != it.isVisibleForDependency) {
                    it.isVisibleForDependency = isVisible
                    it.createOrUpdate()

                    // Collapsed non-header questions change their flag but produce no row, as they
                    // are not shown either way.
                    if (it.isVisible || it.type == "header") {
                        val state = if (it.isVisibleForDependency) {
                            QuestionStateType.Inserted
                        } else {
                            QuestionStateType.Deleted
                        }
                        listChangeStateQuestion.add(MVChangeStateQuestion(it, state))
                    }
                }
            }
        }

        listChangeStateQuestion.forEach {
            if (it.state == QuestionStateType.Inserted) {
                getComponentFor(it.faQuestion, false, revisorType, QuestionStateType.Inserted).forEach {
                    result.add(it)
                }
            } else if (it.state == QuestionStateType.Deleted) {
                result.add(DeleteViewType(it.faQuestion.questionID))
            }
        }

        return result
    }

    /**
     * Computes whether a question passes its dependencies. Each dependency holds items, and each
     * item checks one question found by sortNumber. Items are joined left to right with no
     * precedence, using connection 1 as AND and 0 as OR; dependencies are joined the same way.
     * Example: items true, false, true with connections 0, 1 give (true OR false) AND true = true.
     * Any other connection value leaves the running result unchanged. A question without
     * dependencies is visible.
     */
    private fun checkQuestionDependency(faQuestionArrayList: RealmList<FAQuestion>, faQuestion: FAQuestion): Boolean {

        var isVisibleForDependency = true
        var previousDependencyConnection = 1
        faQuestion.faDependencies.forEachIndexed { index, dependency ->

            var isVisibleForDependencyItem = true
            // keeps the previous item's result when the referenced question is not found
            var hasVisibleDependencyItem = false
            var previousDependencyItemConnection = 1
            val dependencyItemArray = dependency.dependencyItems

            dependencyItemArray.forEachIndexed { index, mDependencyItem: FADependencyItem ->

                faQuestionArrayList.firstOrNull { it.sortNumber == mDependencyItem.questionSortNumber }
                    ?.let { dependencyQuestion ->
                        hasVisibleDependencyItem = when {
                            // An item pointing at a question hidden by its own dependencies always
                            // fails.
                            !dependencyQuestion.isVisibleForDependency -> {
                                false
                            }
                            dependencyQuestion.type.equals("singlechoice", true) || dependencyQuestion.type.equals(
                                "multiplechoice",
                                true
                            ) -> {
                                // The item's answers list lines up with the choice answers after
                                // the question-text answer: entry k is compared with faAnswers[k +
                                // 1]. Entries of "-1" are ignored and missing entries are not
                                // checked, so the item passes when every compared answer matches.
                                // Example: entries ["1", "-1"] pass for stored answers "1" and
                                // "0".
                                var isSingleOrMultipleChoice = true
                                dependencyQuestion.faAnswers.forEachIndexed { index: Int, faAnswers: FAAnswer? ->
                                    if (index > 0) {
                                        if (mDependencyItem.answers.size > index - 1 && faAnswers != null
                                            && mDependencyItem.answers[index - 1] != "-1"
                                        ) {
                                            isSingleOrMultipleChoice =
                                                isSingleOrMultipleChoice && faAnswers.answer == mDependencyItem.answers[index - 1]
                                        }

                                        if (!isSingleOrMultipleChoice) {
                                            return@forEachIndexed
                                        }
                                    }
                                }
                                isSingleOrMultipleChoice
                            }
                            dependencyQuestion.type.equals("dropdown", true) || dependencyQuestion.type.equals(
                                "basicdropdown",
                                true
                            ) -> {
                                // Any dropdown value passes, as long as the question is visible
                                // for dependency.
                                true
                            }
                            else -> {
                                //other Type (Farbe = RAL ,..)
                                dependencyQuestion.faAnswers[0]!!.let {
                                    // The first answer's value is compared with the item's value;
                                    // negative == 1 turns the match into a mismatch test. Example:
                                    // value "A" with negative 1 passes for any stored value except
                                    // "A".
                                    if (mDependencyItem.negative == 1) {
                                        it.answer != mDependencyItem.value
                                    } else {
                                        it.answer == mDependencyItem.value
                                    }
                                }
                            }
                        }
                    }

                // The connection read here is the one saved from the item before, so an item's own
                // connection links it to the next item, and the last item's connection is never
                // used.
                isVisibleForDependencyItem = when {
                    index == 0 -> {
                        hasVisibleDependencyItem
                    }
                    previousDependencyItemConnection == 1 -> { //und
                        isVisibleForDependencyItem && hasVisibleDependencyItem
                    }
                    previousDependencyItemConnection == 0 -> { //oder
                        isVisibleForDependencyItem || hasVisibleDependencyItem
                    }
                    else -> {
                        isVisibleForDependencyItem
                    }
                }

                previousDependencyItemConnection = mDependencyItem.connection
            }


            isVisibleForDependency = when {
                index == 0 -> {
                    isVisibleForDependencyItem
                }
                previousDependencyConnection == 1 -> { //und
                    isVisibleForDependency && isVisibleForDependencyItem
                }
                previousDependencyConnection == 0 -> { //oder
                    isVisibleForDependency || isVisibleForDependencyItem
                }
                else -> {
                    isVisibleForDependency
                }
            }

            // As with items, a dependency's connection links it to the next dependency.
            previousDependencyConnection = dependency.connection

        }

        return isVisibleForDependency
    }

    /**
     * Builds the rows for one question in display order, all with the given status: description,
     * answer rows, revisor rows, then the utilities row. Headers and sub_headers return only a
     * description row. The first answer's name is the question text. For yes/no-style and
     * text-like types the first answer alone becomes the answer row, while choice types get one
     * row per answer after the first. Types matched by none of these get no answer row.
     */
    private fun getComponentFor(
        faQuestion: FAQuestion,
        isRequiredQuestions: Boolean,
        revisorType: Int,
        status: QuestionStateType = QuestionStateType.NoChange
    ): List<ViewType<*>> {
        val result = arrayListOf<ViewType<*>>()
        val margin = faQuestion.margin()
        var mQuestionDescription: MVQuestionDescription? = null
        var mAnswerViewType: MVAnswer? = null
        val firstAnswer = faQuestion.faAnswers.firstOrNull()

        when {
            faQuestion.type == "header" || faQuestion.type == "sub_header" -> {
                mQuestionDescription = MVQuestionDescription(
                    firstAnswer?.name ?: "", false, faQuestion.type, isVisible = faQuestion.isVisible, translation = faQuestion.translation ?: ""
                )
                result.add(
                    QuestionDescriptionViewType(
                        mQuestionDescription,
                        faQuestion.questionID,
                        margin = margin,
                        sortNumber = faQuestion.sortNumber,
                        status
                    )
                )
                return result
            }
        }

        // Required markers are checked only in required mode; otherwise they stay off.
        val isRequired = if (isRequiredQuestions) {
            EditChecklistHelper.isRequiredQuestion(faQuestion.questionID)
        } else {
            false
        }

        mQuestionDescription = MVQuestionDescription(
            firstAnswer?.name ?: "", false, faQuestion.type, isVisible = faQuestion.isVisible, faQuestion.translation ?: "", isRequired
        )

        result.add(
            QuestionDescriptionViewType(
                mQuestionDescription,
                faQuestion.questionID,
                margin = margin,
                sortNumber = faQuestion.sortNumber,
                status
            )
        )

        for ((index, mAnswer) in faQuestion.faAnswers.withIndex()) {
            mAnswerViewType = MVAnswer(mAnswer.answerId, mAnswer.answer, mAnswer.name, faQuestion.type)

            when {
                faQuestion.type == "ok_nok" || faQuestion.type == "yes_no" || faQuestion.type == "yes_no_not" && index == 0 -> {
                    result.add(
                        YesNoNotRelevantAnswerViewType(
                            mAnswerViewType!!, faQuestion.questionID, faQuestion.sortNumber, margin = margin, status
                        )
                    )
                    break
                }
                index == 0 && faQuestion.type == "textbox" || faQuestion.type == "number" || faQuestion.type == "qrcode" || faQuestion.type == "dropdown" || faQuestion.type == "basicdropdown" || faQuestion.type == "geocoordinates" || faQuestion.type == "datetime" -> {
                    result.add(
                        TextAnswerViewType(
                            mAnswerViewType!!, faQuestion.questionID, faQuestion.sortNumber, margin = margin, status
                        )
                    )
                    break
                }
                index > 0 && (faQuestion.type == "singlechoice" || faQuestion.type == "multiplechoice") -> {
                    result.add(
                        SingleMultipleAnswerViewType(
                            mAnswerViewType!!, faQuestion.questionID, faQuestion.sortNumber, margin = margin, status
                        )
                    )
                }
            }
        }

        // Revisor rows appear only for reviseType 3 and for questions treated as deficiencies,
        // including those with deficiency -1. A question whose first answer is named "Unique-ID"
        // never gets them.
        if (revisorType == 3 && faQuestion.type != "header" && faQuestion.type != "sub_header" && firstAnswer?.name != "Unique-ID") {
            val isDeficiency = faQuestion.deficiency == -1 || EditChecklistHelper.isDeficiency(faQuestion.questionID)
            if (isDeficiency) {
                val revisorName = firstAnswer?.let {
                    it.revisor?.let { "${it.firstname ?: ""} ${it.lastname ?: ""}" } ?: ""
                } ?: ""

                // The missing-revisor flag uses only EditChecklistHelper.isDeficiency, so a
                // question shown only because its deficiency is -1 is never flagged.
                val isInvalid = if (isRequiredQuestions && EditChecklistHelper.isDeficiency(faQuestion.questionID) && firstAnswer != null) {
                    firstAnswer.revisor == null || firstAnswer.revisorEndDate == null
                } else {
                    false
                }


                // The assignment read here is the one given to the constructor. When the module is
                // on and that assignment has types, the deficiency type row is added before the
                // revisor row.
                FAAssignment().queryFirst {
                    equalTo("id", assignmentId)
                }?.let { mAssignment ->
                    if (configurationModules.enabledModules.deficiencyTypeList && mAssignment.deficiencyTypeList.size > 0) {
                        val deficiencyType = MVRevisor(deficiencyType = faQuestion.deficiencyType, isRevisorRequired = false, isDeficiencyType = true)
                        result.add(
                            RevisorViewType(deficiencyType, faQuestion.questionID, sortNumber = faQuestion.sortNumber, margin = margin, status)
                        )
                    }
                }

                val revisor = MVRevisor(revisorName, revisorEndDate = firstAnswer?.revisorEndDate, isRevisorRequired = isInvalid, isDeficiencyType = false)

                result.add(
                    RevisorViewType(revisor, faQuestion.questionID, sortNumber = faQuestion.sortNumber, margin = margin, status)
                )
            }
        }

        // The utilities row is added when the comment field, photo field, info box or new-question
        // status calls for it, and only if a first answer exists to carry its answerId and image
        // count.
        if (faQuestion.showCommentField || faQuestion.showPhotoField || faQuestion.infoBox != "" || faQuestion.isNewAdded) {
            if (firstAnswer != null) {
                val data = MVUtilities(
                    firstAnswer.answerId,
                    faQuestion.showCommentField,
                    faQuestion.showPhotoField,
                    faQuestion.isNewAdded,
                    faQuestion.infoBox,
                    faQuestion.commentary,
                    firstAnswer.faImage.size,
                    if (isRequiredQuestions) EditChecklistHelper.isRequiredImage(faQuestion.questionID) else false
                )

                result.add(
                    UtilitiesViewType(
                        data,
                        faQuestion.questionID,
                        sortNumber = faQuestion.sortNumber,
                        margin = margin,
                        status
                    )
                )
            }
        }

        return result
    }

    /**
     * Sets isIconVisible on each header description row whose next question in the checklist is
     * not a header, so only headers with questions under them show the collapse icon. The rows are
     * changed in place and the same list is returned. With kopfzeileEinklappen off or the question
     * list missing, the rows come back untouched, and a header that is the last question keeps its
     * flag as built.
     */
    private fun getCollapseHeader(assignmentID: String, questionComponents: List<ViewType<*>>): List<ViewType<*>> {
        val mQuestion = FAAssignment().queryFirst { equalTo("id", assignmentID) }?.faChecklist?.faQuestions ?: return questionComponents

        questionComponents.forEach {
            if (configurationModules.enabledModules.kopfzeileEinklappen && it is QuestionDescriptionViewType && it.data().type == "header") {

                val index = mQuestion.indexOfFirst { question ->
                    question.questionID == it.questionID()
                }

                val nextQuestion = mQuestion.getOrNull(index + 1) ?: return@forEach

                if (nextQuestion.type != "header") {
                    it.data().isIconVisible = true
                }
            }
        }

        return questionComponents

    }
}
