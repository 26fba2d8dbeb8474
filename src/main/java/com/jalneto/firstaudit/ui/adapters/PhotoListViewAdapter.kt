/*
 * Lists photos in a RecyclerView, loading each missing thumbnail on a background thread and
 * caching it in its PhotoModelView. onBindViewHolder sets the image border colour and calls bind,
 * which picks one of three states: loading, cached thumbnail or not-found image. The edit and
 * delete buttons and their labels follow the FAImage's imageUrl, isEditable and path. Taps go to
 * the DelegateDeletePhotoOnClickListener the adapter forwards to. setImageAdapterList replaces the
 * whole list and refreshes all rows.
 */
package com.jalneto.firstaudit.ui.adapters

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.domain.model.PhotoModelView
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.helper.ImageHelper

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

class PhotoListViewAdapter(delegate: DelegateDeletePhotoOnClickListener) : RecyclerView.Adapter<PhotoListViewAdapter.ViewHolder>(),
	DelegateDeletePhotoOnClickListener by delegate {
	private val photoModelViewList: ArrayList<PhotoModelView> = ArrayList()

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val row = LayoutInflater.from(parent.context).inflate(R.layout.row_photo, parent, false)
		return ViewHolder(row)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		// A holder marked non-recyclable is not reused for another position, so a thumbnail load
		// that finishes later writes into a row that still shows this photo.
		holder.setIsRecyclable(false)

		configureView(holder)

		if (position in photoModelViewList.indices) {
			holder.bind(photoModelViewList[position])
		}
	}

	/**
	 * The same PhotoModelView objects are stored, so thumbnails cached on them are still there
	 * after a refresh if those objects are passed again.
	 */
	fun setImageAdapterList(photosList: ArrayList<PhotoModelView>) {
		photoModelViewList.clear()
		photoModelViewList.addAll(photosList)
		this.notifyDataSetChanged()
	}

	override fun getItemCount(): Int {
		return photoModelViewList.size
	}

	private fun configureView(holder: ViewHolder) {
		holder.view.findViewById<RoundedImageView>(R.id.news_image_landscape).borderColor = configurationModules.colors.c2
	}

	/**
	 * Declared inner so its click handlers can reach the delegate methods the adapter forwards.
	 */
	inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
		fun bind(photoModelView: PhotoModelView) {
			// Shows a loaded or cached thumbnail with the buttons that fit its image.
			fun showThumbnail(thumbnail: Bitmap?) {
				view.findViewById<ProgressBar>(R.id.progress).visibility = GONE

				// With a non-empty imageUrl, isEditable false and a non-empty path this gives
				// GONE. An empty imageUrl with a non-empty path gives VISIBLE, and an empty path
				// gives GONE.
				view.findViewById<ImageView>(R.id.edit_image).visibility =
					if (((photoModelView.faImage.imageUrl != "" && photoModelView.faImage.isEditable) ||
						(photoModelView.faImage.imageUrl == "")) && photoModelView.faImage.path != ""
					) VISIBLE else GONE

				val deleteButton = view.findViewById<ImageView>(R.id.buttonDeletePhoto)

				if (photoModelView.faImage.imageUrl != "") {
					// INVISIBLE rather than GONE keeps the button's space in the layout.
					deleteButton.visibility = INVISIBLE
				} else {
					deleteButton.visibility = VISIBLE
				}
				view.findViewById<View>(R.id.editImageLabel).visibility = view.findViewById<ImageView>(R.id.edit_image).visibility
				view.findViewById<View>(R.id.deletePhotoLabel).visibility = deleteButton.visibility

				view.findViewById<RoundedImageView>(R.id.news_image_landscape).setImageBitmap(thumbnail)
			}

			// A load starts only when no thumbnail is cached and the path is non-empty. Otherwise
			// the cached thumbnail, or without one the not-found image, is shown.
			if (photoModelView.thumbnail == null && photoModelView.faImage.path.isNullOrEmpty().not() && photoModelView.faImage.path != "") {
				photoModelView.doAsync {
					// path is non-null here because the condition above rejected null and empty
					// values.
					val thumbnail = ImageHelper.getThumbnailFromImage(photoModelView.faImage.path!!)

					onComplete {
						// Caches the thumbnail in this photo's entry, on the main thread, so later
						// binds skip the load.
						photoModelView.thumbnail = thumbnail
						showThumbnail(thumbnail)
					}
				}

				// Until onComplete runs, the row shows a tinted spinner and hides both buttons.
				view.findViewById<ProgressBar>(R.id.progress).indeterminateTintList = ColorStateList.valueOf(configurationModules.colors.c2)
				view.findViewById<ProgressBar>(R.id.progress).visibility = VISIBLE
				view.findViewById<ImageView>(R.id.edit_image).visibility = INVISIBLE
				view.findViewById<ImageView>(R.id.buttonDeletePhoto).visibility = INVISIBLE
			} else if (photoModelView.thumbnail != null) {
				showThumbnail(photoModelView.thumbnail)
			} else {
				// With neither a cached thumbnail nor a path, nothing is loaded, no buttons show,
				// and only the not-found drawable appears.
				view.findViewById<ProgressBar>(R.id.progress).visibility = GONE
				view.findViewById<ImageView>(R.id.edit_image).visibility = INVISIBLE
				view.findViewById<ImageView>(R.id.buttonDeletePhoto).visibility = INVISIBLE
				view.findViewById<RoundedImageView>(R.id.news_image_landscape).setImageResource(R.drawable.ic_image_not_found)
			}
			// Copies each button's visibility to its label. In the loading branch this hides both
			// labels until showThumbnail sets them again.
			view.findViewById<View>(R.id.editImageLabel).visibility = view.findViewById<ImageView>(R.id.edit_image).visibility
			view.findViewById<View>(R.id.deletePhotoLabel).visibility = view.findViewById<ImageView>(R.id.buttonDeletePhoto).visibility

			view.findViewById<ImageView>(R.id.buttonDeletePhoto).setOnClickListener {
				// Repeats the visibility rule, so a tap on a row with a non-empty imageUrl does
				// nothing.
				if (photoModelView.faImage.imageUrl == "") deletePhotoOnClickListener(view, photoModelView.faImage)
			}

			view.findViewById<RoundedImageView>(R.id.news_image_landscape).setOnClickListener {
				// This checks only isEditable and not the edit button's visibility, so tapping an
				// editable image with an empty path still reaches the delegate.
				if (photoModelView.faImage.isEditable) {
					editPhotoOnClickListener(view, photoModelView.faImage)
				}
			}
		}
	}
}
