/*
 * Sorts the questions of one assignment's checklist into three lists: questions still missing a
 * required answer, questions missing a required photo, and deficient answers that lack a revisor
 * or revisor end date. checkRequiredComponent loads the assignment by id and, for each question,
 * calls isRequiredQuestion, isRequiredImage and isDeficiency. Each of those loads the question
 * again by its questionID. isRequiredImage and isDeficiency can be limited to questions whose
 * answers differ from their predefined ones, through checkIfQuestionChanged. Results go back
 * through a callback rather than a return value.
 */
package com.jalneto.firstaudit.helper

import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.ui.activities.editChecklist.RequiredComponent
import com.vicpin.krealmextensions.queryFirst
import java.io.File

object EditChecklistHelper {

    /**
     * The callback gets the lists in the order required questions, required images, deficient
     * questions. If no assignment matches the id, or it has no checklist or questions, the
     * callback is still called once, with three empty lists.
     */
    fun checkRequiredComponent(
        assignmentId: String, checkQuestions: Boolean = true, checkImages: Boolean = true,
        isRequiredRevisor: Boolean = true, isFinish: Boolean = true,
        required: (MutableList<RequiredComponent>, MutableList<RequiredComponent>, MutableList<RequiredComponent>) -> Unit
    ) {

        val requiredImages = mutableListOf<RequiredComponent>()
        val requiredQuestions = mutableListOf<RequiredComponent>()
        val deficientQuestions = mutableListOf<RequiredComponent>()
        var isDeficient = false
        var isImageRequired = false
        // isQuestion is only assigned when checkQuestions is true, so with checkQuestions false it
        // stays false for every question.
        var isQuestion = false
        val assignment = FAAssignment().queryFirst { equalTo("id", assignmentId) }

        assignment?.faChecklist?.faQuestions
            ?.forEach { question ->
                isDeficient = false

                if (checkQuestions) isQuestion = isRequiredQuestion(question.questionID)

                isImageRequired = if (checkImages) {
                    // With assignment type 1 and isFinish false, only questions whose answers
                    // differ from the predefined answers can need a photo. For example, an
                    // unchanged question with a missing photo is skipped.
                    isRequiredImage(question.questionID, assignment.type == 1 && !isFinish)
                } else false

                // A deficient answer still needs a revisor and a revisor end date
                if (isRequiredRevisor)
                    assignment.faChecklist?.let {
                        // Only checklists with reviseType 3 are checked for deficiencies.
                        // Otherwise isDeficient keeps its per-question reset value of false.
                        if (it.reviseType == 3 &&
                            isDeficiency(question.questionID, assignment.type == 1 && !isFinish)
                        ) {
                            // Only the first answer is checked, and a question with no answers is
                            // never listed as deficient.
                            question.faAnswers.firstOrNull()?.let { firstAnswer ->
                                if (firstAnswer.revisor == null || firstAnswer.revisorEndDate == null)
                                    isDeficient = true
                            }
                        }
                    }

                // Each entry pairs the question id with the name of its first answer, or an empty
                // name when there is no answer.
                if (isQuestion) requiredQuestions.add(RequiredComponent(question.questionID, question.faAnswers.firstOrNull()?.name ?: ""))
                if (isImageRequired) requiredImages.add(RequiredComponent(question.questionID, question.faAnswers.firstOrNull()?.name ?: ""))
                if (isDeficient) deficientQuestions.add(RequiredComponent(question.questionID, question.faAnswers.firstOrNull()?.name ?: ""))

            }

        required(requiredQuestions, requiredImages, deficientQuestions)
    }

    /**
     * An id with no stored question gives false. Headers, optional questions and questions hidden
     * by a dependency are never required.
     */
    fun isRequiredQuestion(questionId: String): Boolean {
        val question = FAQuestion().queryFirst {
            this.equalTo(FAQuestion::questionID.name, questionId)
        } ?: return false

        if (question.type.equals("header", true) ||
            !question.isRequired || !question.isVisibleForDependency
        )
            return false


        if (question.type.equals("ok_nok", true) ||
            question.type.equals("yes_no", true) ||
            question.type.equals("yes_no_not", true) ||
            question.type.equals("textbox", true) ||
            question.type.equals("number", true)
        ) {
            // A missing first answer counts as unanswered, as does an empty answer string. A null
            // answer string does not count as unanswered.
            return question.faAnswers.firstOrNull()?.let { it.answer == "" } ?: true

        } else if (
            question.type.equals("multiplechoice", true) ||
            question.type.equals("singlechoice", true) ||
            question.type.equals("dropdown", true) ||
            question.type.equals("basicdropdown", true)
        ) {
            // A choice question stays required until some answer is neither empty nor "0". For
            // example, answers "0" and "" give true, while "0" and "1" give false.
            return !question.faAnswers.any { it.answer != "" && it.answer != "0" }
        }


        // Any other question type is never reported as missing an answer.
        return false
    }

    fun isRequiredImage(questionId: String, isPreDefined: Boolean = false): Boolean {
        val question = FAQuestion().queryFirst {
            this.equalTo(FAQuestion::questionID.name, questionId)
        } ?: return false

        val hasChanged = if (isPreDefined)
            checkIfQuestionChanged(question)
        else true

        if (question.type.equals("header", true) ||
            !hasChanged || !question.isRequiredPhoto ||
            !question.isVisibleForDependency
        )
            return false

        // Only the first image of the first answer is looked at.
        val firstImage = question.faAnswers.firstOrNull()?.faImage?.firstOrNull()

        return if (firstImage != null) {
            val file = File(firstImage.path ?: "")
            // A photo is still required when that image's file is not on disk, even though an
            // image record exists.
            !file.exists()
        } else true
    }

    fun isDeficiency(questionId: String, isPreDefined: Boolean = false): Boolean {
        val question = FAQuestion().queryFirst {
            this.equalTo(FAQuestion::questionID.name, questionId)
        } ?: return false

        val hasChanged = if (isPreDefined)
            checkIfQuestionChanged(question)
        else true

        if (question.type.equals("header", true) ||
            !hasChanged
        )
            return false

        val deficiency = question.deficiency ?: return false
        // A null deficiency, 0 or a negative value means no answer can be deficient.
        if (deficiency <= 0) return false

        val answer = question.faAnswers.firstOrNull()

        when {
            question.type == "ok_nok" ||
                    question.type == "yes_no" -> {
                answer.let {
                    // Deficiency 1 flags the answer "1" and deficiency 2 flags the answer "0". Any
                    // other answer, or no answer, is not deficient.
                    return when (it?.answer) {
                        "1" -> deficiency == 1

                        "0" -> deficiency == 2

                        else -> false
                    }
                }

            }
            question.type == "yes_no_not" -> {
                answer.let {
                    return when (it?.answer) {

                        "1" -> deficiency == 1

                        "0" -> deficiency == 2

                        else -> false
                    }
                }
            }
            // For these types, any non-empty answer is deficient. For geocoordinates this only
            // applies when deficiency is 1.
            question.type == "textbox" ||
                    question.type == "qrcode" ||
                    (question.type == "geocoordinates" && deficiency == 1) -> {
                return if (answer != null) {
                    if (answer.answer != null)
                        answer.answer != ""
                    else false
                } else false

            }
            question.type == "number" && deficiency == 1 -> {
                return if (answer != null) {
                    answer.answer?.let {
                        val ans = it.toFloatOrNull() ?: return false
                        // The answer is deficient when it lies outside valueMin to valueMax, and a
                        // missing bound counts as 0. For example, with min 1 and max 10, the
                        // answer 12 gives true and 5 gives false. A non-numeric answer gives
                        // false.
                        return ans > (question.valueMax ?: 0F) || ans < (question.valueMin ?: 0F)
                    } ?: return false
                } else false
            }
            // Deficiency is a bit mask: bit (index - 1) flags a selected option, bit (index + 9) an unselected one
            question.type == "multiplechoice" -> {
                question.faAnswers.forEachIndexed { index, it ->
                    if (index > 0) {
                        // Index 0 is skipped. For index 2, a selected option tests mask 2 (bit 1)
                        // and an unselected one tests mask 2048 (bit 11), because "+" binds
                        // tighter than shl.
                        if (it.answer == "1" && deficiency and (1 shl (index - 1)) > 0)
                            return true
                        else if (it.answer == "0" && deficiency and (1 shl index + 9) > 0)
                            return true
                    }
                }
            }
            question.type == "singlechoice" ||
                    question.type == "basicdropdown" -> {
                // Here only selected options are tested, using the same low bits as
                // multiplechoice.
                question.faAnswers.forEachIndexed { index, it ->
                    if (index > 0 && it.answer == "1" && deficiency and (1 shl (index - 1)) > 0)
                        return true
                }
            }
        }

        // Types with no matching branch, such as dropdown, and choice questions with no flagged
        // option end here as not deficient.
        return false
    }

    /**
     * For choice types, the question counts as changed if any answer differs from its predefined
     * answer. For other types only the first answer is compared. No answers means unchanged.
     */
    private fun checkIfQuestionChanged(question: FAQuestion) =
        if (question.type.equals("multiplechoice", true) ||
            question.type.equals("singlechoice", true) ||
            question.type.equals("dropdown", true) ||
            question.type.equals("basicdropdown", true)
        ) {

            question.faAnswers.any {
                it.preDefinedAnswer != it.answer
            }
        } else {
            question.faAnswers.firstOrNull()?.run {
                preDefinedAnswer != answer
            } ?: false
        }
}
