/*
 * Single-method callback that hands a StationModelView to its implementer.
 */
package com.jalneto.firstaudit.ui.adapters

import com.jalneto.firstaudit.domain.model.StationModelView

interface StationOnClickListener {
	fun stationOnClick(station: StationModelView)
}
