/*
 * Wraps a function that takes three lists of RequiredComponent, so the wrapper can be passed
 * anywhere a three-list function is expected. Calling the wrapper forwards every call to the
 * stored required function without changing anything.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist.data

import com.jalneto.firstaudit.ui.activities.editChecklist.RequiredComponent

internal class RequiredComponentsCallback(val required: (descriptionRequired: List<RequiredComponent>,
                                                         imagesRequired: List<RequiredComponent>,
                                                         revisorRequired: List<RequiredComponent>) -> Unit) : (List<RequiredComponent>, List<RequiredComponent>, List<RequiredComponent>) -> Unit {
    override fun invoke(requiredDescriptionComponents: List<RequiredComponent>,
                        requiredImageComponents: List<RequiredComponent>,
                        requiredRevisorComponents: List<RequiredComponent>) {
        // The lists are passed on as given and in the same order: descriptions first, then images,
        // then revisors. If this order were swapped, the callback would get lists in the wrong
        // slots.
        required(requiredDescriptionComponents, requiredImageComponents, requiredRevisorComponents)

    }
}
