package com.jalneto.firstaudit.dpModel

import com.jalneto.firstaudit.extensions.removeDirectoryForAssignmentID
import com.jalneto.firstaudit.extensions.removeInternalDirectoryForAssignmentID
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryFirst
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

fun FAAssignment.cascadeDelete() {

    //Remove Todo Link
    val todo = FATodo().queryFirst {
        equalTo("todoAssignments.id", this@cascadeDelete.id)
    }

    if (todo != null) {
        todo.isDeleted = true
        todo.editAt = Date()
        todo.todoAssignments?.remove(this)
        todo.createOrUpdate()
    }

    //Delete all images
    var allImagesAreOnTheServer = true
    // A null signature (never signed) leaves the flag unchanged, like a null image path below.
    if (this.signature1?.contains("/files/assignmentFiles/") == false) allImagesAreOnTheServer = false
    if (this.signature2?.contains("/files/assignmentFiles/") == false) allImagesAreOnTheServer = false

    if (this.faChecklist != null) {
        val checklist = this.faChecklist!!
        for (question in checklist.faQuestions) {
            // globalSignature is read with no null guard, unlike signatures and image paths.
            if (!question.globalSignature.contains("/files/assignmentFiles/")) allImagesAreOnTheServer = false

            for (answer in question.faAnswers) {
                for (image in answer.faImage) {
                    // A null path leaves the flag as it is, but the image record is still deleted.
                    if (image.path != null) {
                        if (!image.path!!.contains("/files/assignmentFiles/")) allImagesAreOnTheServer = false
                    }
                    // Each record is deleted by querying its own id field rather than through the
                    // parent list.
                    FAImage().delete {
                        equalTo("imageId", image.imageId)
                    }
                }

                FAAnswer().delete {
                    equalTo("answerId", answer.answerId)
                }
            }

            for (dependency in question.faDependencies) {
                for (dependencyItem in dependency.dependencyItems) {
                    FADependencyItem().delete {
                        equalTo("dependencyItemID", dependencyItem.dependencyItemID)
                    }
                }

                FADependency().delete {
                    equalTo("dependencyID", dependency.dependencyID)
                }

            }

            FAQuestion().delete {
                equalTo("questionID", question.questionID)
            }
        }

        FAChecklist().delete {
            equalTo("checklistID", checklist.checklistID)
        }

    }

    for (slug in this.faSlugs) {
        FASlug().delete {
            equalTo("slugId", slug.slugId)
        }
    }

    this.delete {
        equalTo("id", this@cascadeDelete.id)
    }

    //Delete files
    removeDirectoryForAssignmentID(this.id)
    // For example, server-path signatures with one image whose path lacks the server folder set
    // the flag to false, so the internal directory is removed as well.
    if (!allImagesAreOnTheServer) {
        removeInternalDirectoryForAssignmentID(this.id)
    }
}

open class FAAssignment : RealmObject() {

    /**
     * Each new instance gets a random UUID string as its primary key, which cascadeDelete uses to
     * find it.
     */
    @PrimaryKey var id: String = UUID.randomUUID().toString()

    var name: String? = null
    var state: String? = null
    var period: Int? = null
    var duration: Int = 0

    var checkListId: Int? = null

    var faChecklist: FAChecklist? = null
    var faSlugs: RealmList<FASlug> = RealmList()

    var mangel: Boolean? = null

    var createdAt: Date? = null
    var notification: Date? = null

    var isDataUploaded: Boolean = false
    var isDeleted: Boolean = false

    var dayOfService: Date? = null

    var email_header: String? = null
    var emailcc_header: String? = null

    var contact_name: String? = null
    var contact_header: String? = null

    var signature1: String? = null
    var signature2: String? = null

    var type: Int = 0
    /**
     * These default to 0 even though null is allowed.
     */
    var tourId: Int? = 0
    var tourDataId: Int? = 0

    var isSigned: Boolean? = null

    var auditorCanFinish: Boolean = true

    var deficiencyTypeList: RealmList<String> = RealmList()

    var holdByUser: String? = null
    var isCheckedOut: Boolean = false
    var timeStamp: Long = 0

    @LinkingObjects("todoAssignments") val todos: RealmResults<FATodo>? = null
}
