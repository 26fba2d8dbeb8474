/*
 * Lists collaborative stations as RecyclerView rows, each showing a station's details text and an
 * optional tinted status icon. setList copies the given list into the adapter's own ArrayList and
 * refreshes every row, so later changes to the caller's list do not reach the rows. Clicking a row
 * passes its CollaborativeStationModelView to the listener given at construction.
 */
package com.jalneto.firstaudit.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.CollaborativeStationModelView
import com.jalneto.firstaudit.dpModel.getConfigurationModules

class CollaborativeStationsAdapter(private val onItemClickListener: CollaborativeStationsOnClickListener) :
    RecyclerView.Adapter<CollaborativeStationsAdapter.ViewHolder>(){

    /**
     * Owned by the adapter and filled only through setList.
     */
    private val stationModelViewArray: ArrayList<CollaborativeStationModelView> = ArrayList()

    /*
        ViewHolder gets created by the onCreateViewHolder method.
    */
    class ViewHolder(itemView: View, private val onItemClickListener: CollaborativeStationsOnClickListener): RecyclerView.ViewHolder(itemView){

        // statusView is always hidden. statusLightsColor is a pair whose first value is the tint
        // color and whose second is the drawable resource.
        fun bind(stationModelView: CollaborativeStationModelView){
            itemView.findViewById<View>(R.id.statusView).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.editTextStationView).text = stationModelView.details
            itemView.findViewById<TextView>(R.id.editTextStationView).setTextColor(getConfigurationModules().colors.c4)
            when {
                // With no pair the icon is hidden. When a pair is present the icon is made visible
                // again, since a recycled row may have hidden it.
                stationModelView.statusLightsColor == null -> {
                    itemView.findViewById<ImageView>(R.id.statusIcon).visibility = View.GONE
                }
                else -> {
                    itemView.findViewById<ImageView>(R.id.statusIcon).visibility = View.VISIBLE
                    // SRC_ATOP paints the color over the drawable's non-transparent pixels, so the
                    // icon keeps its shape but takes the tint.
                    itemView.findViewById<ImageView>(R.id.statusIcon)
                        .setColorFilter(
                            BlendModeColorFilterCompat
                                .createBlendModeColorFilterCompat(
                                    stationModelView.statusLightsColor.first,
                                    BlendModeCompat.SRC_ATOP
                                )
                        )
                    itemView.findViewById<ImageView>(R.id.statusIcon)
                        .setImageResource(stationModelView.statusLightsColor.second)
                }
            }
            itemView.setOnClickListener {
                onItemClickListener.collaborativeStationOnClick(stationModelView)
            }
        }
    }

    /**
     * Receives the model view of the tapped row.
     */
    interface CollaborativeStationsOnClickListener{
        fun collaborativeStationOnClick(collaborativeStationModelView: CollaborativeStationModelView)
    }

    //=================================================================================
    //adapter class methods
    //=================================================================================

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_station, parent, false),
            onItemClickListener)

    /**
     * A position outside the list leaves the holder's previous content as it was.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position >= 0 && stationModelViewArray.size > position) {
            holder.bind(stationModelViewArray[position])
        }
    }

    /**
     * Clearing before adding makes the new list fully replace the old one; passing an empty list
     * empties the adapter.
     */
    fun setList(stationModelViewArray: List<CollaborativeStationModelView>){
        this.stationModelViewArray.clear()
        this.stationModelViewArray.addAll(stationModelViewArray)
        notifyDataSetChanged()
    }

    override fun getItemCount() = stationModelViewArray.count()
}
