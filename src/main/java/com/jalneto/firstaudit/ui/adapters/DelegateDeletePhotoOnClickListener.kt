/*
 * Two callbacks, each given the row View and its FAImage; PhotoListViewAdapter calls both from row
 * taps.
 */
package com.jalneto.firstaudit.ui.adapters

import android.view.View

import com.jalneto.firstaudit.dpModel.FAImage

interface DelegateDeletePhotoOnClickListener {
	fun deletePhotoOnClickListener(v: View, faImage: FAImage)
	fun editPhotoOnClickListener(v: View, faImage: FAImage)
}
