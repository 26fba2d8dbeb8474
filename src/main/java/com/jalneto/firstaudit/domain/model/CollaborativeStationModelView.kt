/*
 * Pairs a CollaborativeStation with details text and an optional pair of Int status-light colors.
 */
package com.jalneto.firstaudit.domain.model

import com.jalneto.firstaudit.dpModel.CollaborativeStation
import kotlin.Pair

data class CollaborativeStationModelView(
        val details: String,
        val station: CollaborativeStation,
        val statusLightsColor: Pair<Int, Int>?
)
