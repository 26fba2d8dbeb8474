/*
 * Orders assignments by createdAt descending, newest first, by comparing b against a.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FAAssignment
import kotlin.comparisons.compareValues

class ReInitialRecycleViewComparator : Comparator<FAAssignment> {
    override fun compare(a: FAAssignment, b: FAAssignment): Int = compareValues(b.createdAt, a.createdAt)
}
