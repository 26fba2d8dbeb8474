package com.jalneto.firstaudit.ui.activities

import com.jalneto.firstaudit.dpModel.FASlug
import java.util.Comparator

class ShowOrderComparator : Comparator<FASlug> {
    override fun compare(o1: FASlug, o2: FASlug): Int {
        // compareValues places a null showOrder before any non-null one.
        return compareValues(o1.showOrder, o2.showOrder)
    }
}
