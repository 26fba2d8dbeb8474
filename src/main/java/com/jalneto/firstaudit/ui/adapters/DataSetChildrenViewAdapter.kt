/*
 * Binds DataSetModelView rows that show each tour's checklist name and, when enabled, a lock
 * image. The adapter and every ViewHolder implement DelegateDataSetOnClickListener by forwarding
 * to the same delegate, so a row tap reaches the caller with that row's item. updateDataSet
 * replaces the list and redraws all rows.
 */
package com.jalneto.firstaudit.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.DataSetModelView
import com.jalneto.firstaudit.dpModel.configurationModules

import org.jetbrains.anko.textColor

class DataSetChildrenViewAdapter(delegate: DelegateDataSetOnClickListener) : RecyclerView.Adapter<DataSetChildrenViewAdapter.ViewHolder>(),
	DelegateDataSetOnClickListener by delegate {

	private val dataSetList: ArrayList<DataSetModelView> = ArrayList()
	/**
	 * Kept so each new ViewHolder forwards its clicks to the same delegate.
	 */
	val instance = delegate

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val row = LayoutInflater.from(parent.context).inflate(R.layout.row_dataset, parent, false)
		return ViewHolder(row, instance)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		// On an empty list the range is 0..-1, so nothing is bound.
		if (position in 0..(dataSetList.size - 1)) {
			holder.bind(dataSetList[position])
		}
	}

	/**
	 * Copies the elements, so later changes to the caller's list show only after another call.
	 */
	fun updateDataSet(dataSets: ArrayList<DataSetModelView>) {
		dataSetList.clear()
		dataSetList.addAll(dataSets)
		this.notifyDataSetChanged()
	}

	override fun getItemCount(): Int {
		return dataSetList.size
	}

	class ViewHolder(val view: View, listener: DelegateDataSetOnClickListener) : RecyclerView.ViewHolder(view),
		DelegateDataSetOnClickListener by listener {
		fun bind(dataSetModelView: DataSetModelView) {
			view.findViewById<TextView>(R.id.editTextDataSetView).textColor = configurationModules.colors.c4

			// A tour without a checklist gets an empty label.
			view.findViewById<TextView>(R.id.editTextDataSetView).text = dataSetModelView.tour.checklist?.name ?: ""

			if (configurationModules.enabledModules.showChecklistLockedLogo && dataSetModelView.isLocked) {
				view.findViewById<ImageView>(R.id.dataSetLogoImageView).visibility = VISIBLE
				view.findViewById<ImageView>(R.id.dataSetLogoImageView).setImageBitmap(dataSetModelView.bitmap)
			} else {
				view.findViewById<ImageView>(R.id.dataSetLogoImageView).visibility = GONE
			}

			view.setOnClickListener {
				dataSetOnClickListener(dataSetModelView)
			}
		}
	}
}
