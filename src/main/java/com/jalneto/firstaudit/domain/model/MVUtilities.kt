/*
 * Describes the extras offered for one item (commentary, image, delete, info box), its comment
 * text, its image count and whether a photo is required, and makes it Parcelable. Both directions
 * use one positional order: id, three flags, infoBox, commentary, imageCount, isRequiredPhoto.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcel
import android.os.Parcelable

data class MVUtilities(
    val id: String,
    var haveCommentary: Boolean,
    val haveImage: Boolean,
    val haveDelete: Boolean,
    val infoBox: String,
    val commentary: String,
    val imageCount: Int,
    var isRequiredPhoto: Boolean
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MVUtilities> {
            override fun createFromParcel(parcel: Parcel): MVUtilities {
                // Any value other than 0 reads as true. imageCount is the only int read as it is,
                // so moving it to a flag's position would silently corrupt both values.
                return MVUtilities(
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<MVUtilities?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(if (haveCommentary) 1 else 0)
        parcel.writeInt(if (haveImage) 1 else 0)
        parcel.writeInt(if (haveDelete) 1 else 0)
        parcel.writeString(infoBox)
        parcel.writeString(commentary)
        parcel.writeInt(imageCount)
        parcel.writeInt(if (isRequiredPhoto) 1 else 0)
    }
}
