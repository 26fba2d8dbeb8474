/*
 * Persists a checklist question as a Realm object, holding its text fields, required and
 * visibility flags, value bounds, dropdown options and its own lists of answers and dependencies.
 * A top-level extension turns the dependency list into a layout margin.
 */
package com.jalneto.firstaudit.dpModel

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class FAQuestion : RealmObject() {
    var auditorName: String = ""

    @PrimaryKey
    var questionID: String = UUID.randomUUID().toString()
    var type: String = ""
    var infoBox: String = ""
    var infoBoxUrl: String = ""
    var commentary: String = ""
    var deficiency: Int? = -1
    var deficiencyType: String = ""
    var translation: String? = ""
    var sortNumber: Int = 0
    var isRequired: Boolean = false
    var isRequiredPhoto: Boolean = false
    var preDefinedAnswer: String = ""
    var isVisible: Boolean = true
    var isVisibleForDependency: Boolean = true

    var baseQuestionId: Int? = null
    var showCommentField: Boolean = false
    var showPhotoField: Boolean = false
    var globalSignature: String = ""
    var dropdownDataSetValues: RealmList<String> = RealmList()

    var valueMin : Float? = 0f
    var valueMax : Float? = 0f

    var isEditable: Boolean = true
    var isNewAdded: Boolean = false


    var faAnswers: RealmList<FAAnswer> = RealmList()
    var faDependencies: RealmList<FADependency> = RealmList()
}

/**
 * Returns the dependency margin when faDependencies holds at least one entry, otherwise the
 * ordinary checklist margin, both as pixel sizes read from App.newInstance resources.
 */
fun FAQuestion.margin(): Int{
    return if (faDependencies.size > 0)
        App.newInstance.resources.getDimensionPixelSize(R.dimen.checklistDependencyItemMargin)
    else
        App.newInstance.resources.getDimensionPixelSize(R.dimen.checklistItemMargin)
}
