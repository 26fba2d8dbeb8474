/*
 * Builds the app's local FAAssignment model from two sources and serializes it back to JSON for
 * the backend. createAssignment starts a fresh assignment from a Tour and one of its station
 * lists, generating new ids and blank answers. createCollaborativeAssignment rebuilds one from a
 * CoAssignment, keeping the ids, answers, revisors and images that came with it.
 * prepareAssignmentForBackend and checkInAssignment read an assignment back out, encoding
 * signature and photo files through ImageHelper and looking up the holding user in the local Realm
 * store by the holdByUser name that the builders take from sharedPrefs. Both serializers log any
 * exception through DebugHelper and return null instead of throwing.
 */
package com.jalneto.firstaudit.helper

import android.content.Context
import android.graphics.BitmapFactory

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.sharedPrefs
import com.jalneto.firstaudit.dpModel.CoAssignment
import com.jalneto.firstaudit.dpModel.FAAnswer
import com.jalneto.firstaudit.dpModel.FAAssignment
import com.jalneto.firstaudit.dpModel.FAChecklist
import com.jalneto.firstaudit.dpModel.FADependency
import com.jalneto.firstaudit.dpModel.FADependencyItem
import com.jalneto.firstaudit.dpModel.FAImage
import com.jalneto.firstaudit.dpModel.FAQuestion
import com.jalneto.firstaudit.dpModel.FARevisor
import com.jalneto.firstaudit.dpModel.FASlug
import com.jalneto.firstaudit.dpModel.FAUser
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.dpModel.Tour
import com.jalneto.firstaudit.extensions.convertToString
import com.jalneto.firstaudit.extensions.toIntOrMinusOne
import com.jalneto.firstaudit.extensions.savePDFToDirectory
import com.vicpin.krealmextensions.queryFirst

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton; every method works only on its arguments plus the shared sharedPrefs,
 * configurationModules and Realm data.
 */
object AssignmentHelper {

    /**
     * Returns null only when the tour has no checklist, otherwise a fully populated assignment.
     * indexPath selects which station list in tour.data is used, so it must be a valid index
     * there. Questions get freshly generated ids and empty or predefined answers. Nothing is
     * persisted here.
     */
    fun createAssignment(tour: Tour, indexPath: Int): FAAssignment? {
        var newAssignment: FAAssignment? = null
        if(tour.checklist != null) {
            newAssignment = FAAssignment()
            // The id is "<username>-<current millis>-<id FAAssignment was constructed with>", with
            // "AssignmentID" used when no username is stored. The `as String` cast throws if the
            // stored preference is not a String.
            newAssignment.id =  sharedPrefs.getValue(sharedPrefs.keyUserName, "AssignmentID") as String + "-" + System.currentTimeMillis() + "-" + newAssignment.id
            newAssignment.tourId = tour.id
            newAssignment.holdByUser = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
            newAssignment.name = tour.name

            // New assignments start as "unbearbeitet", the same string
            // createCollaborativeAssignment maps state 0 to.
            newAssignment.state = "unbearbeitet"
            newAssignment.period = tour.period

            newAssignment.signature1 =  ""
            newAssignment.signature2 =  ""
            newAssignment.mangel = false
            newAssignment.isSigned = false
            // Left null here, so prepareAssignmentForBackend must be given a non-empty
            // dayOfService argument or find this set later; otherwise its `dayOfService!!` throws
            // and it returns null.
            newAssignment.dayOfService = null
            newAssignment.checkListId = tour.checklist.checklistId
            newAssignment.createdAt = Date()
            newAssignment.contact_name = ""

            newAssignment.contact_header = tour.contact_header
            newAssignment.email_header = tour.email_header
            newAssignment.emailcc_header = tour.emailcc_header

            newAssignment.tourDataId = tour.tourDataId

            if (tour.deficiencyTypeList != null) {
                for(typeItem in tour.deficiencyTypeList!!) {
                    newAssignment.deficiencyTypeList.add(typeItem)
                }
            }

            // slugIndex pairs the i-th station with showColumns[i]. Stations past the end of
            // showColumns get showOrder 0. For example, showColumns ["2","1"] with three stations
            // gives show orders 2, 1, 0. A non-numeric entry makes toInt throw, and that is not
            // caught here.
            var slugIndex = 0
            // Each station entry is a single-key map of slug to display name
            val tourStationList = tour.data[indexPath]
            val showColumns = tour.showColumns
            for (stationMap in tourStationList) {
                val station = FASlug()
                // keys.first() and values.first() throw on an empty map, so every station entry
                // must hold at least one pair. Only its first pair is used.
                station.slug = stationMap.keys.first()
                station.name = stationMap.values.first()

                if(slugIndex < showColumns.size) {
                    station.showOrder = showColumns[slugIndex].toInt()
                } else {
                    station.showOrder = 0
                }

                newAssignment.faSlugs.add(station)
                slugIndex += 1
            }

            val checklist = FAChecklist()
            checklist.name = tour.checklist.name
            checklist.isLocked = tour.checklist.locked == 1
            checklist.termsUrl = tour.checklist.terms
            checklist.reviseType = tour.checklist.reviseType.toIntOrMinusOne()
            for (revision in tour.checklist.revisors){
                val faRevision = FARevisor()
                faRevision.firstname = revision.firstName
                faRevision.lastname = revision.lastName
                faRevision.username = revision.userName
                checklist.faRevisors.add(faRevision)
            }

            // When the unique-id module is on, a synthetic textbox question is inserted ahead of
            // all checklist questions in list order, with sortNumber -1. Its single answer holds
            // the creation time in milliseconds as text.
            if(configurationModules.enabledModules.enableUniqueId) {
                val uniqueIDQuestion = FAQuestion()
                uniqueIDQuestion.type = "textbox"
                uniqueIDQuestion.sortNumber = -1
                val uniqueAnswer = FAAnswer()
                uniqueAnswer.name = "Unique-ID"
                uniqueAnswer.answer = System.currentTimeMillis().toString()
                uniqueIDQuestion.faAnswers.add(uniqueAnswer)

                checklist.faQuestions.add(uniqueIDQuestion)
            }

            // Questions whose type is not in this list are dropped without trace, so a new
            // question type must be added here, in the answer branches below and in both
            // serializers.
            for (question in tour.checklist.questions) {
                if(question.type == "header" ||
                    question.type == "ok_nok" ||
                    question.type == "yes_no" ||
                    question.type == "yes_no_not" ||
                    question.type == "textbox" ||
                    question.type == "number" || question.type == "qrcode" ||
                   question.type == "geocoordinates" || question.type == "datetime" ||
                   question.type == "sub_header" ||
                   question.type == "singlechoice" || question.type == "multiplechoice" || question.type == "basicdropdown" ||
                   question.type == "dropdown") {
                    val faQuestion = FAQuestion()

                    // Same "<username>-<millis>-<default id>" scheme as the assignment id, with
                    // "questionID" as the fallback prefix. This id also becomes the file name of a
                    // saved info-box PDF below.
                    faQuestion.questionID = sharedPrefs.getValue(sharedPrefs.keyUserName, "questionID") as String + "-" + System.currentTimeMillis() + "-" + faQuestion.questionID
                    faQuestion.baseQuestionId = question.baseQuestionId
                    faQuestion.type = question.type
                    faQuestion.commentary = ""
                    faQuestion.translation = question.descriptionTranslate
                    faQuestion.sortNumber = question.sortNumber
                    faQuestion.isRequired = question.required == 1
                    faQuestion.isRequiredPhoto = question.photoRequired == 1
                    faQuestion.deficiency = question.deficiency
                    faQuestion.showCommentField = question.showCommentField == 1
                    faQuestion.showPhotoField = question.showPhotoField == 1
                    // The backend's predefinedAnswer code maps 1 to "1" and 2 to "0", and anything
                    // else to empty. The same mapping is applied to the first answer of the
                    // simpler question types further down.
                    faQuestion.preDefinedAnswer = when(question.predefinedAnswer) {
                        1 -> "1"
                        2 -> "0"
                        else ->  ""
                    }

                    if(question.dependencies != null) {
                        for(dependency in question.dependencies!!) {
                            val faDependency = FADependency()

                            faDependency.connection = dependency.connection

                            // Each dependency item records the sort number of the question it
                            // refers to, not that question's generated id, so matching relies on
                            // sortNumber staying stable.
                            for(item in dependency.items) {
                                val faDependencyItem = FADependencyItem()
                                faDependencyItem.connection = item.connection
                                faDependencyItem.questionSortNumber = item.targetquestion_sortnumber
                                for(answer in item.answers) {
                                    // Each answer value is passed through toInt and back to text,
                                    // so it is stored in a plain integer form.
                                    faDependencyItem.answers.add(answer.toInt().toString())
                                }
                                // The backend value "-1" is stored as an empty string, meaning no
                                // value.
                                faDependencyItem.value = if(item.value == "-1") "" else item.value
                                faDependencyItem.operation = item.operation
                                faDependencyItem.negative = item.negative
                                faDependencyItem.connection = item.connection

                                faDependency.dependencyItems.add(faDependencyItem)
                            }

                            faQuestion.faDependencies.add(faDependency)
                        }
                    }

                    // Inline info-box content is written to a PDF under a directory named by the
                    // assignment id, and infoBox holds what savePDFToDirectory returns. A
                    // non-empty URL always wins and is stored in both fields. With neither,
                    // infoBox keeps its default.
                    if(question.infoBox.isNotEmpty() && question.infoBoxUrl.isEmpty()) {
                        faQuestion.infoBox = savePDFToDirectory(newAssignment.id, faQuestion.questionID + ".pdf", question.infoBox)
                    }  else if(question.infoBoxUrl.isNotEmpty()) {
                        faQuestion.infoBox = question.infoBoxUrl
                        faQuestion.infoBoxUrl = question.infoBoxUrl
                    }

                    // The question's description becomes the name of the first answer. Every kept
                    // question type adds this answer first, so faAnswers[0] always describes the
                    // question itself.
                    val faAnswer = FAAnswer()
                    faAnswer.name = question.description

                    // These types carry exactly one answer. Header types use it only for its name,
                    // while the others hold the user's reply in its answer field.
                    if(question.type == "header" ||
                        question.type == "ok_nok" ||
                        question.type == "yes_no" ||
                        question.type == "yes_no_not" ||
                        question.type == "textbox" ||
                        question.type == "number" || question.type == "qrcode"
                        || question.type == "geocoordinates" || question.type == "datetime"
                        || question.type == "sub_header") {

                        if (question.predefinedAnswer == 1) {
                            faAnswer.answer = "1"
                        } else if (question.predefinedAnswer == 2) {
                            faAnswer.answer = "0"
                        }

                        faQuestion.faAnswers.add(faAnswer)

                        // Only number questions carry a min/max range.
                        if(question.type == "number") {
                            faQuestion.valueMax = question.valueMax
                            faQuestion.valueMin = question.valueMin
                        }
                    }

                    // Choice questions hold the question answer at index 0, followed by one answer
                    // per non-empty option description, each starting at "0". Empty descriptions
                    // are skipped, so later options shift down. For example, if a2Description is
                    // empty, a3's text sits at index 2 and prepareAssignmentForBackend sends it as
                    // a2description/answer2.
                    if(question.type == "singlechoice" || question.type == "multiplechoice" || question.type == "basicdropdown") {
                        faQuestion.faAnswers.add(faAnswer)
                        if(question.a1Description != "") {
                            val a1 = FAAnswer()
                            a1.name = question.a1Description
                            a1.answer = "0"
                            faQuestion.faAnswers.add(a1)
                        }
                        if(question.a2Description != "") {
                            val a2 = FAAnswer()
                            a2.name = question.a2Description
                            a2.answer = "0"
                            faQuestion.faAnswers.add(a2)
                        }
                        if(question.a3Description != "") {
                            val a3 = FAAnswer()
                            a3.name = question.a3Description
                            a3.answer = "0"
                            faQuestion.faAnswers.add(a3)
                        }
                        if(question.a4Description != "") {
                            val a4 = FAAnswer()
                            a4.name = question.a4Description
                            a4.answer = "0"
                            faQuestion.faAnswers.add(a4)
                        }
                        if(question.a5Description != "") {
                            val a5 = FAAnswer()
                            a5.name = question.a5Description
                            a5.answer = "0"
                            faQuestion.faAnswers.add(a5)
                        }
                        if(question.a6Description != "") {
                            val a6 = FAAnswer()
                            a6.name = question.a6Description
                            a6.answer = "0"
                            faQuestion.faAnswers.add(a6)
                        }
                        if(question.a7Description != "") {
                            val a7 = FAAnswer()
                            a7.name = question.a7Description
                            a7.answer = "0"
                            faQuestion.faAnswers.add(a7)
                        }
                        if(question.a8Description != "") {
                            val a8 = FAAnswer()
                            a8.name = question.a8Description
                            a8.answer = "0"
                            faQuestion.faAnswers.add(a8)
                        }
                        if(question.a9Description != "") {
                            val a9 = FAAnswer()
                            a9.name = question.a9Description
                            a9.answer = "0"
                            faQuestion.faAnswers.add(a9)
                        }
                        if(question.a10Description != "") {
                            val a10 = FAAnswer()
                            a10.name = question.a10Description
                            a10.answer = "0"
                            faQuestion.faAnswers.add(a10)
                        }
                    }

                    // Dropdowns keep a single answer for the chosen value. The selectable values
                    // come from the copied data set rather than from option answers.
                    if(question.type == "dropdown") {
                        faQuestion.faAnswers.add(faAnswer)

                        faQuestion.dropdownDataSetValues.addAll(question.dropdownDataSetValues)
                    }

                    checklist.faQuestions.add(faQuestion)
                }
            }

            // The checklist is attached only after all its questions are built.
            newAssignment.faChecklist = checklist
        }
        return newAssignment
    }

    /**
     * uploadImage is sent as isCompleted and also decides whether answer photos are encoded. A
     * non-empty dayOfService is appended straight onto the assignment id and replaces the stored
     * date in tagDerLeistung. Any exception makes the method log and return null, including a
     * missing user, a null signature path, a null checklist, or a question without answers when
     * uploading.
     */
    fun prepareAssignmentForBackend(faAssignment: FAAssignment, uploadImage: Boolean = true, dayOfService: String = ""): JSONObject? {
        try {
            // Same "dd.MM.yyyy HH:mm" pattern that createCollaborativeAssignment parses with,
            // using the default locale.
            val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

            // The user is looked up by the assignment's holdByUser. If no FAUser row matches,
            // `user!!` below throws and the result is null.
            val user =  FAUser().queryFirst { equalTo("username", faAssignment.holdByUser) }

            var firstSignedImageString = ""
            // A null path throws, but an empty or missing file just leaves the signature string
            // empty. Assignment signatures are sent as PNG, while question signatures and photos
            // are sent as JPG.
            val proofFile1 = File(faAssignment.signature1!!)
            if (proofFile1.exists()) {
                val firstSignedImage = BitmapFactory.decodeFile(proofFile1.absolutePath)
                firstSignedImageString = ImageHelper.bitMapToPngString(firstSignedImage)
            }

            var secondSignedImageString = ""
            val proofFile2 = File(faAssignment.signature2!!)
            if (proofFile2.exists()) {
                val secondSignedImage = BitmapFactory.decodeFile(proofFile2.absolutePath)
                secondSignedImageString = ImageHelper.bitMapToPngString(secondSignedImage)
            }

            val assignmentObject = JSONObject()
            assignmentObject.put("assignmentId", faAssignment.id + dayOfService)
            assignmentObject.put("isCompleted", uploadImage)
            assignmentObject.put("firstSignedImageString", firstSignedImageString)
            assignmentObject.put("secondSignedImageString", secondSignedImageString)
            assignmentObject.put("assignmentName", faAssignment.name)
            assignmentObject.put("maengel", faAssignment.mangel)
            assignmentObject.put("checklistId", faAssignment.checkListId)
            // An explicit dayOfService string is sent verbatim. Otherwise the stored Date is
            // formatted, and it must not be null.
            if(dayOfService != "") {
                assignmentObject.put("tagDerLeistung", dayOfService)
            }  else {
                assignmentObject.put("tagDerLeistung", dateFormatter.format(faAssignment.dayOfService!!))
            }
            assignmentObject.put("username", user!!.username)
            assignmentObject.put("firstname", user.firstname)
            assignmentObject.put("lastname", user.lastname)
            assignmentObject.put("checklistName", faAssignment.faChecklist!!.name)
            assignmentObject.put("tourdata_id", faAssignment.tourDataId)
            assignmentObject.put("contactName", faAssignment.contact_name)
            assignmentObject.put("duration",faAssignment.duration)

            val questionsArray = JSONArray()

            // Questions hidden by dependencies are left out entirely, unlike checkInAssignment,
            // which sends every question with its visibility flags.
            for(faQuestion in faAssignment.faChecklist!!.faQuestions) {

                if(faQuestion.isVisibleForDependency) {

                    val questionObject = JSONObject()
                    questionObject.put("questionUniqueId", faQuestion.questionID)
                    questionObject.put("base_question_id", faQuestion.baseQuestionId)

                    questionObject.put("type", faQuestion.type)
                    questionObject.put("sortnumber", faQuestion.sortNumber)
                    questionObject.put("commentary", faQuestion.commentary)
                    questionObject.put("typelistAnswer", faQuestion.deficiencyType)

                    // isVisible is only included when the kopfzeileEinklappen module is enabled.
                    if(configurationModules.enabledModules.kopfzeileEinklappen) {
                        questionObject.put("isVisible", faQuestion.isVisible)
                    }

                    // With global signatures enabled, the key is only added when the signature
                    // file exists, so the backend may not receive it at all.
                    if(configurationModules.enabledModules.globalSignatures) {
                        val questionSignatureFile = File(faQuestion.globalSignature)
                        if (questionSignatureFile.exists()) {
                            val questionSignatureImage = BitmapFactory.decodeFile(questionSignatureFile.absolutePath)
                            questionObject.put("globalSignature", ImageHelper.bitMapToJPGString(questionSignatureImage))
                        }
                    }

                    // Every answer-related key is pre-filled with "" so the backend always gets
                    // the same shape. The loop below overwrites only the keys that apply to this
                    // question type.
                    questionObject.put("name", "")
                    questionObject.put("answer", "")
                    questionObject.put("answertext", "")
                    questionObject.put("revisor_username", "")
                    questionObject.put("revisor_enddate", "")
                    questionObject.put("a1description", "")
                    questionObject.put("a2description", "")
                    questionObject.put("a3description", "")
                    questionObject.put("a4description", "")
                    questionObject.put("a5description", "")
                    questionObject.put("a6description", "")
                    questionObject.put("a7description", "")
                    questionObject.put("a8description", "")
                    questionObject.put("a9description", "")
                    questionObject.put("a10description", "")
                    questionObject.put("answer1", "")
                    questionObject.put("answer2", "")
                    questionObject.put("answer3", "")
                    questionObject.put("answer4", "")
                    questionObject.put("answer5", "")
                    questionObject.put("answer6", "")
                    questionObject.put("answer7", "")
                    questionObject.put("answer8", "")
                    questionObject.put("answer9", "")
                    questionObject.put("answer10", "")

                    // index numbers the answers of choice-type questions only. Every other type
                    // breaks out after its first answer.
                    var index = 0
                    for(faAnswer in faQuestion.faAnswers) {

                        if(faQuestion.type == "header" || faQuestion.type == "sub_header") {
                            questionObject.put("name", faAnswer.name)
                            break
                        } else if (faQuestion.type == "ok_nok" || faQuestion.type == "yes_no" || faQuestion.type == "yes_no_not") {
                            questionObject.put("name", faAnswer.name)

                            questionObject.put("answer", faAnswer.answer)
                            questionObject.put("revisor_username", faAnswer.revisor?.username ?: "")
                            // A missing end date is sent as "" (put with null would remove the key).
                            questionObject.put("revisor_enddate", faAnswer.revisorEndDate?.convertToString("dd.MM.yyyy") ?: "")

                            break
                        } else if (faQuestion.type == "textbox" || faQuestion.type == "number" || faQuestion.type == "qrcode" || faQuestion.type == "geocoordinates" || faQuestion.type == "datetime" || faQuestion.type == "dropdown") {
                            questionObject.put("name", faAnswer.name)

                            questionObject.put("answertext", faAnswer.answer)
                            questionObject.put("revisor_username", faAnswer.revisor?.username ?: "")
                            questionObject.put("revisor_enddate", faAnswer.revisorEndDate?.convertToString("dd.MM.yyyy") ?: "")

                            break

                        } else {
                            // Index 0 is the question's own entry. Later entries become numbered
                            // options. For example, answers [question, "Red" = "1", "Blue" = ""]
                            // give a1description "Red", answer1 "1", a2description "Blue", answer2
                            // "0", because an empty option answer is sent as "0". Only a1 to a10
                            // are pre-filled, so an eleventh option would add extra keys.
                            if (index == 0) {
                                questionObject.put("name", faAnswer.name)

                                // basicdropdown also reports its first answer's value as
                                // answertext, alongside any numbered options.
                                if (faQuestion.type == "basicdropdown") {
                                    questionObject.put("answertext", faAnswer.answer)
                                }

                                questionObject.put("revisor_username", faAnswer.revisor?.username ?: "")
                                questionObject.put("revisor_enddate", faAnswer.revisorEndDate?.convertToString("dd.MM.yyyy") ?: "")

                            } else {
                                questionObject.put("a" + index + "description", faAnswer.name)
                                questionObject.put("answer" + index, if (faAnswer.answer.isEmpty()) "0" else faAnswer.answer)
                            }
                            index += 1
                        }
                    }

                    // Photos are taken only from the first answer. `faAnswers[0]` throws when a
                    // question has no answers, which turns the whole result into null.
                    if(uploadImage) {
                        val firstAnswer = faQuestion.faAnswers[0]!!
                        val answerImageStrings = JSONArray()
                        for(image in firstAnswer.faImage) {

                            val proofImageAnswer = File(image.path!!)
                            if (proofImageAnswer.exists()) {

                                // Upload width and quality are read from preferences for every
                                // image. The quality value is converted to an Int before resizing.
                                val pdfPreferences =
                                    ImageHelper.getPDFPreference("pdfUploadSize", "pdfUploadQuality")
                                val sizeWidth = pdfPreferences[0]
                                val quality = pdfPreferences[1]

                                // Image files that no longer exist are skipped, so
                                // answerImageStrings can be shorter than faImage or empty.
                                val proofImage = BitmapFactory.decodeFile(proofImageAnswer.absolutePath)
                                val scaledImage = ImageHelper.resizeMyBitmap(proofImage, sizeWidth, quality.toInt())

                                answerImageStrings.put(ImageHelper.bitMapToJPGString(scaledImage))
                            }
                        }

                        questionObject.put("answerImageStrings", answerImageStrings)
                    }

                    questionsArray.put(questionObject)
                }
            }

            assignmentObject.put("questions", questionsArray)

            // Stations are sent back as single-key {slug: name} objects, the same shape
            // createAssignment reads from tour.data. showOrder is not included.
            val slugsJSONArray = JSONArray()
            for(station in faAssignment.faSlugs) {
                val slugObj = JSONObject()
                slugObj.put(station.slug, station.name)
                slugsJSONArray.put(slugObj)
            }

            assignmentObject.put("station", slugsJSONArray)
            assignmentObject.put("email_header", faAssignment.email_header)
            assignmentObject.put("emailcc_header", faAssignment.emailcc_header)

            return assignmentObject
        } catch (e: Exception) {
            DebugHelper.writeExceptionError("prepareAssignmentForBackend", "", e.toString())

            e.printStackTrace()
        }

        return null
    }

    /**
     * Unlike createAssignment, this keeps the server's ids for the assignment, questions, answers
     * and images, copies the existing answers and revisor choices, and never returns null. Date
     * parse failures are not caught here and propagate to the caller.
     */
    fun createCollaborativeAssignment(assignment: CoAssignment): FAAssignment {
        val newAssignment = FAAssignment()
        newAssignment.id = assignment.id
        newAssignment.holdByUser = sharedPrefs.getValue(sharedPrefs.keyUserName, "") as String
        newAssignment.name = assignment.name
        // Numeric server states map to local strings (0 "unbearbeitet", 1 "inbearbeitung", 2
        // "verschickt"). Any other code becomes "none".
        newAssignment.state = when(assignment.state) {
            0 -> "unbearbeitet"
            1 -> "inbearbeitung"
            2 -> "verschickt"
            else -> "none"
        }
        newAssignment.signature1 = assignment.signature1
        newAssignment.signature2 = assignment.signature2
        newAssignment.mangel = assignment.mangel == 1
        newAssignment.isSigned = assignment.isSigned == 1
        // Parsed with the same "dd.MM.yyyy HH:mm" pattern prepareAssignmentForBackend and
        // checkInAssignment format with. A malformed string throws ParseException out of this
        // method.
        if(assignment.dayOfService != null) {
            val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            newAssignment.dayOfService = dateFormatter.parse(assignment.dayOfService!!)
        }
        newAssignment.checkListId = assignment.checklistId
        newAssignment.createdAt = Date()
        newAssignment.contact_name = assignment.contactName
        newAssignment.contact_header = assignment.contactHeader
        newAssignment.email_header = assignment.emailHeader
        newAssignment.emailcc_header = assignment.emailccHeader
        newAssignment.tourDataId = assignment.tourDataId
        newAssignment.type = assignment.type
        newAssignment.auditorCanFinish = assignment.canFinish

        for(slug in assignment.slugs) {
            val faSlug = FASlug()

            faSlug.slug = slug.slug
            faSlug.name = slug.name
            faSlug.showOrder = slug.showOrder

            newAssignment.faSlugs.add(faSlug)
        }

        val checklist = FAChecklist()

        checklist.name = assignment.checklist.name
        checklist.isLocked = assignment.checklist.locked == 1
        // The revise type is copied as-is, without the toIntOrMinusOne conversion used in
        // createAssignment.
        checklist.termsUrl = assignment.checklist.terms
        // The revise type is copied as-is, without the toIntOrMinusOne conversion used in
        // createAssignment.
        checklist.reviseType = assignment.checklist.revisetype
        // Revisors must be built before the questions, because answers below link to these exact
        // FARevisor instances by username.
        for (revision in assignment.checklist.revisors){
            val faRevision = FARevisor()
            faRevision.firstname = revision.firstname
            faRevision.lastname = revision.lastname
            faRevision.username = revision.username
            checklist.faRevisors.add(faRevision)
        }

        for(question in assignment.checklist.questions) {
            if(question.type == "header" ||
                question.type == "ok_nok" ||
                question.type == "yes_no" ||
                question.type == "yes_no_not" ||
                question.type == "textbox" ||
                question.type == "number" || question.type == "qrcode" ||
                question.type == "geocoordinates" || question.type == "datetime" ||
                question.type == "sub_header" ||
                question.type == "singlechoice" || question.type == "multiplechoice" || question.type == "basicdropdown" ||
                question.type == "dropdown") {
                val faQuestion = FAQuestion()

                // Keeping the server's question id lets checkInAssignment send it back as
                // uniqueId.
                faQuestion.questionID = question.id
                faQuestion.type = question.type
                faQuestion.commentary = question.commentary
                faQuestion.translation = question.translation
                faQuestion.sortNumber = question.sortNumber
                faQuestion.isRequired = question.required == 1
                faQuestion.isRequiredPhoto = question.photoRequired == 1
                faQuestion.deficiency = question.isDeficiency
                faQuestion.showCommentField = question.showCommentField == 1
                faQuestion.showPhotoField = question.showPhotoField == 1

                faQuestion.valueMax = question.valueMax
                faQuestion.valueMin = question.valueMin

                // A null signature path is stored as "", which checkInAssignment treats as having
                // no signature.
                faQuestion.globalSignature = question.globalSignature ?: ""
                faQuestion.auditorName = question.auditorName

                faQuestion.isEditable = question.isEditable

                for(dependency in question.dependencies) {
                    val faDependency = FADependency()

                    faDependency.connection = dependency.connection

                    for(item in dependency.items) {
                        val faDependencyItem = FADependencyItem()

                        faDependencyItem.questionSortNumber = item.targetQuestionSortnumber
                        // Dependency answers are copied unchanged here, without the integer
                        // normalisation createAssignment applies.
                        for(answer in item.answers) {
                            faDependencyItem.answers.add(answer)
                        }
                        // As in createAssignment, a value of "-1" is stored as an empty string.
                        faDependencyItem.value = if(item.value == "-1") "" else item.value
                        faDependencyItem.negative = item.negative
                        faDependencyItem.connection = item.connection

                        faDependency.dependencyItems.add(faDependencyItem)
                    }

                    faQuestion.faDependencies.add(faDependency)
                }

                // Only URL info boxes are supported here. No PDF is written.
                if(question.infoBoxUrl != null && question.infoBoxUrl!!.isNotEmpty()) {
                    faQuestion.infoBox = question.infoBoxUrl
                    faQuestion.infoBoxUrl = question.infoBoxUrl
                }

                for(answer in question.answers) {
                    val faAnswer = FAAnswer()

                    faAnswer.answerId = answer.id
                    faAnswer.name = answer.description
                    // A null server answer becomes "". preDefinedAnswer keeps that starting value
                    // on the answer itself.
                    faAnswer.answer = answer.answer ?: ""
                    faAnswer.preDefinedAnswer = faAnswer.answer
                    // The revisor is matched by username against this checklist's revisors. If
                    // there is no match, or the username is empty, revisor stays null and is later
                    // sent as "".
                    if(answer.revisorUsername != "") {
                        for (revisor in checklist.faRevisors) {
                            if (revisor.username == answer.revisorUsername) {
                                faAnswer.revisor = revisor
                                break
                            }
                        }
                    }

                    // Parsed as "dd.MM.yyyy", the same pattern the serializers use with
                    // convertToString, so end dates survive a round trip.
                    if(answer.revisorEndDate.isNotEmpty()) {
                        val dateFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                        faAnswer.revisorEndDate = dateFormatter.parse(answer.revisorEndDate)
                    }

                    for(image in answer.images) {
                        val img = FAImage()

                        img.imageId = image.id
                        img.imageUrl = image.imageUrl
                        // Server images carry only an id and URL and are marked as already
                        // uploaded.
                        img.isUploaded = true
                        img.isEditable = image.isEditable

                        faAnswer.faImage.add(img)
                    }

                    faQuestion.faAnswers.add(faAnswer)
                }

                if(question.type == "dropdown") {
                    faQuestion.dropdownDataSetValues.addAll(question.dropdownDataSetValues)
                }

                checklist.faQuestions.add(faQuestion)
            }
        }

        newAssignment.faChecklist = checklist

        return newAssignment
    }

    /**
     * Builds the check-in payload, which always reports state 1 (the code
     * createCollaborativeAssignment maps to "inbearbeitung"). Signature, defect flag, day of
     * service and contact are only included when the assignment is signed. Unlike
     * prepareAssignmentForBackend, null or empty signature paths and a null day of service are
     * tolerated. Any exception, including a missing user or checklist, is logged and null is
     * returned.
     */
    fun checkInAssignment(faAssignment: FAAssignment) : JSONObject? {
        try {
            val user = FAUser().queryFirst { equalTo("username", faAssignment.holdByUser) }

            val assignmentObject = JSONObject()
            assignmentObject.put("username", user!!.username)
            assignmentObject.put("firstname", user.firstname)
            assignmentObject.put("lastname", user.lastname)
            assignmentObject.put("isSigned", faAssignment.isSigned)
            // Comparing with true also handles a nullable isSigned, treating null as unsigned.
            if (faAssignment.isSigned == true) {
                val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                val signature1 = faAssignment.signature1
                // Each signature becomes a PNG string only when the path is non-empty and the file
                // exists. Otherwise it is sent as an empty string.
                val firstSignedImageString =
                    if (signature1 != null && signature1 != "") {
                        val proofFile1 = File(signature1)
                        if (proofFile1.exists()) {
                            val firstSignedImage =
                                BitmapFactory.decodeFile(proofFile1.absolutePath)
                            ImageHelper.bitMapToPngString(firstSignedImage)
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }

                val signature2 = faAssignment.signature2
                val secondSignedImageString =
                    if (signature2 != null && signature2 != "") {
                        val proofFile2 = File(signature2)
                        if (proofFile2.exists()) {
                            val secondSignedImage =
                                BitmapFactory.decodeFile(proofFile2.absolutePath)
                            ImageHelper.bitMapToPngString(secondSignedImage)
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }
                assignmentObject.put("firstSignedImageString", firstSignedImageString)
                assignmentObject.put("secondSignedImageString", secondSignedImageString)
                assignmentObject.put("maengel", faAssignment.mangel)

                val dayOfService = faAssignment.dayOfService
                // dayOfService is omitted, not sent empty, when the assignment has no date.
                if(dayOfService != null) {
                    assignmentObject.put(
                        "dayOfService",
                        dateFormatter.format(dayOfService)
                    )
                }
                assignmentObject.put("contactName", faAssignment.contact_name)
            }
            assignmentObject.put("state", 1)
            assignmentObject.put("duration", faAssignment.duration)


            val questionsArray = JSONArray()

            // Every question is sent, including hidden ones, so the receiver can restore both
            // visibility flags.
            for(faQuestion in faAssignment.faChecklist!!.faQuestions) {

                val questionObject = JSONObject()
                questionObject.put("uniqueId", faQuestion.questionID)
                questionObject.put("type", faQuestion.type)
                questionObject.put("sortnumber", faQuestion.sortNumber)
                // commentary and globalSignature default to "" and are only filled for
                // dependency-visible questions, so hidden questions keep the same keys without
                // content.
                questionObject.put("commentary", "")
                questionObject.put("isVisible", faQuestion.isVisible)
                questionObject.put("isVisibleForDependency", faQuestion.isVisibleForDependency)

                questionObject.put("globalSignature", "")
                if(faQuestion.isVisibleForDependency) {

                    questionObject.put("commentary", faQuestion.commentary)

                    if(configurationModules.enabledModules.globalSignatures && faQuestion.globalSignature.isNotEmpty()) {
                        val questionSignatureFile = File(faQuestion.globalSignature)
                        if (questionSignatureFile.exists()) {
                            val questionSignatureImage =
                                BitmapFactory.decodeFile(questionSignatureFile.absolutePath)
                            questionObject.put(
                                "globalSignature",
                                ImageHelper.bitMapToJPGString(questionSignatureImage)
                            )
                        }
                    }

                    val answersArray = JSONArray()
                    // Each answer is identified by answerId. For collaborative assignments that is
                    // the server id copied in createCollaborativeAssignment.
                    for(faAnswer in faQuestion.faAnswers) {
                        val answerObject = JSONObject()

                        answerObject.put("uniqueId", faAnswer.answerId)
                        answerObject.put("answer", faAnswer.answer)
                        answerObject.put("revisor_username", faAnswer.revisor?.username ?: "")
                        // Missing revisor or end date is sent as "" rather than null, since put
                        // with null would remove the key.
                        answerObject.put("revisor_enddate", faAnswer.revisorEndDate?.convertToString("dd.MM.yyyy") ?: "")

                        answersArray.put(answerObject)
                    }

                    questionObject.put("answers", answersArray)

                }

                questionsArray.put(questionObject)
            }

            assignmentObject.put("questions", questionsArray)

            return assignmentObject
        } catch (e: Exception) {
            DebugHelper.writeExceptionError("checkInAssignment", "", e.toString())

            e.printStackTrace()
        }

        return null
    }

    /**
     * Maps collaborative server status codes to localized messages. Codes 231 to 234 share the
     * not-found text. 235 and 236 insert the auditor name, which is empty when the caller passes
     * none. Any other code is shown inside the unknown-error text.
     */
    fun getCollaborativeErrorMessageFor(ctx: Context, statusCode: Int, auditor: String = ""): String {
        return when(statusCode) {
            231, 232, 233, 234 -> ctx.getString(R.string.collaborative_alertBody_not_found)
            235 -> ctx.getString(R.string.collaborative_alertBody_finished, auditor)
            236 -> ctx.getString(R.string.collaborative_alertBody_in_process, auditor)
            237 -> ctx.getString(R.string.collaborative_alertBody_hold_by_webapp)
            238 -> ctx.getString(R.string.collaborative_alertBody_muss_checkout)
            else -> ctx.getString(R.string.collaborative_alertBody_unknown, statusCode)
        }
    }

}
