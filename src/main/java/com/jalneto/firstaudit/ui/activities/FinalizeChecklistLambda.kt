/*
 * Builds one text that lists the checklist components marked as required for a description, an
 * image or a revisor, and passes it to the supplied callback. Each list is numbered from 1 under
 * its own heading from the app resources. The three blocks are joined in the order description,
 * image, revisor. The callback also receives a flag that is true when at least one list is
 * non-empty.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.ui.activities.editChecklist.RequiredComponent

class FinalizeChecklistLambda(private val changeQuestionComponents: (String, Boolean) -> Unit) :
    (List<RequiredComponent>, List<RequiredComponent>, List<RequiredComponent>) -> Unit {

    override fun invoke(
        requiredDescriptionComponents: List<RequiredComponent>,
        requiredImageComponents: List<RequiredComponent>,
        requiredRevisorComponents: List<RequiredComponent>
    ) {
        // For descriptions "A" and "B" this yields "\n<heading>\n1. A \n2. B \n"; an empty list
        // yields an empty string with no heading.
        val requiredDescriptionComponentText =
            requiredDescriptionComponents.withIndex()
                .joinToString("", prefix = "") {
                    val list = mutableListOf<String>()
                    // The heading is added only before the first item, so it appears once per
                    // non-empty list; the image and revisor blocks follow the same pattern.
                    if (it.index == 0) {
                        list.add("\n" + App.instance?.string(R.string.requiredQuestionText) + "\n")
                    }
                    list.add("${it.index + 1}. ${it.value.description} \n")
                    list.joinToString("")
                }

        val requiredImageComponentText =
            requiredImageComponents.withIndex()
                .joinToString("", prefix = "") {
                    val list = mutableListOf<String>()
                    if (it.index == 0) {
                        list.add("\n" + App.instance?.string(R.string.requiredImageText) + "\n")
                    }
                    list.add("${it.index + 1}. ${it.value.description} \n")
                    list.joinToString("")
                }

        val requiredRevisorComponentText =
            requiredRevisorComponents.withIndex()
                .joinToString("", prefix = "") {
                    val list = mutableListOf<String>()
                    if (it.index == 0) {
                        list.add("\n" + App.instance?.string(R.string.requiredRevisorText) + "\n")
                    }
                    list.add("${it.index + 1}. ${it.value.description} \n")
                    list.joinToString("")
                }
        // With all three lists empty the callback receives an empty string and false.
        changeQuestionComponents(
            "$requiredDescriptionComponentText$requiredImageComponentText$requiredRevisorComponentText",
            requiredDescriptionComponents.isNotEmpty() || requiredImageComponents.isNotEmpty() || requiredRevisorComponents.isNotEmpty()
        )
    }
}
