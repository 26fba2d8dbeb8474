/*
 * Shows a list of stations in a RecyclerView, one row_station row each, and passes row taps to a
 * StationOnClickListener. The adapter keeps its own list of entries. updateStation replaces that
 * list in one step and then redraws every row. onBindViewHolder picks the item by position and
 * hands it, with the listener, to ViewHolder.bind, which fills in the text, the text colour and
 * the checkout-status marker. Holders are recycled, so bind sets every view it touches again on
 * each call.
 */
package com.jalneto.firstaudit.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.StationModelView
import com.jalneto.firstaudit.dpModel.getConfigurationModules
import com.jalneto.firstaudit.extensions.color
import org.jetbrains.anko.textColor

class StationViewAdapter(private val stationOnClickListener: StationOnClickListener) :
    RecyclerView.Adapter<StationViewAdapter.ViewHolder>() {
    /**
     * The adapter holds its own copy of the entries, so later changes to the list a caller passed
     * to updateStation do not reach the adapter until updateStation is called again.
     */
    private val stationModelViewArray = ArrayList<StationModelView>()

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
            stationModelView: StationModelView,
            stationOnClickListener: StationOnClickListener
        ) {
            view.findViewById<TextView>(R.id.editTextStationView).text =
                stationModelView.stationDetails
            view.findViewById<TextView>(R.id.editTextStationView)
                .textColor = getConfigurationModules().colors.c4
            // Checkout status "0" or unknown hides the marker, "1" and "2" show it tinted
            when (stationModelView.statusDataValue?.checkoutStatus) {
                "0" -> {
                    view.findViewById<View>(R.id.statusView).visibility = View.GONE
                }
                "1" -> {
                    // Visibility is set again in each showing branch because a recycled holder may
                    // still be GONE from an item with status "0" that it showed before.
                    view.findViewById<View>(R.id.statusView).visibility = View.VISIBLE
                    // SRC_ATOP paints the colour only over the drawable's opaque pixels, so the
                    // marker keeps its shape and takes the c15 tint here or the c16 tint for
                    // status "2".
                    view.findViewById<View>(R.id.statusView).background.colorFilter =
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            view.context.color(R.color.c15), BlendModeCompat.SRC_ATOP
                        )
                }
                "2" -> {
                    view.findViewById<View>(R.id.statusView).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.statusView).background.colorFilter =
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            view.context.color(R.color.c16), BlendModeCompat.SRC_ATOP
                        )
                }
                else -> {
                    view.findViewById<View>(R.id.statusView).visibility = View.GONE
                }
            }
            // A new listener is attached on every bind, so a tap reports the item the row shows
            // now and not one the recycled view held before.
            view.setOnClickListener {
                stationOnClickListener.stationOnClick(stationModelView)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_station, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions outside the list are skipped, and the holder keeps whatever it showed last.
        if (position>=0 && stationModelViewArray.size>position){
            stationModelViewArray[position].apply {
                holder.bind(this, stationOnClickListener)
            }
        }

    }

    fun updateStation(stationModelViewArray: ArrayList<StationModelView>) {
        this.stationModelViewArray.clear()
        this.stationModelViewArray.addAll(stationModelViewArray)
        // Redraws every row, because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return stationModelViewArray.size
    }
}
