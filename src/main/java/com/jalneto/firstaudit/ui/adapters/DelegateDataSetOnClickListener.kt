/*
 * Single callback receiving a DataSetModelView; both data-set adapters delegate to it.
 */
package com.jalneto.firstaudit.ui.adapters

import com.jalneto.firstaudit.domain.model.DataSetModelView

interface DelegateDataSetOnClickListener {
	fun dataSetOnClickListener(dataSetModelView: DataSetModelView)
}
