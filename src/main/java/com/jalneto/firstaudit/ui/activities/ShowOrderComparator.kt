/*
 * Orders slugs by ascending showOrder; if showOrder is nullable, compareValues sorts nulls before
 * any value.
 */
package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FASlug
import kotlin.comparisons.compareValues

class ShowOrderComparator : java.util.Comparator<FASlug> {
    override fun compare(first: FASlug, second: FASlug): Int {
        return compareValues(first.showOrder, second.showOrder)
    }
}
