/*
 * Bundles a station's details, slugs and list index with mutable checkout status and tour and
 * checklist ids, which default to -1.
 */
package com.jalneto.firstaudit.domain.model

import com.jalneto.firstaudit.dpModel.FACheckoutData

data class StationModelView(
    val stationDetails: String,
    val slugs: ArrayList<String>,
    val index: Int,
    var statusDataValue: FACheckoutData? = null,
    var tourDataId: Int? = -1,
    var checklistId: Int? = -1
)
