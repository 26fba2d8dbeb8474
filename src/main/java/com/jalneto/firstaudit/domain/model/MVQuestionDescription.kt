/*
 * Holds one question's description text, type, translation and its icon, visibility and required
 * flags, and makes it Parcelable so it can be passed in a Bundle or Intent. writeToParcel and
 * CREATOR share one fixed field order, so a new field must be added at the same position in both.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcel
import android.os.Parcelable

data class MVQuestionDescription(
    val description: String = "",
    var isIconVisible: Boolean = false,
    val type: String,
    val isVisible: Boolean,
    val translation: String,
    var isRequired: Boolean = false
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MVQuestionDescription> {
            override fun createFromParcel(parcel: Parcel): MVQuestionDescription {
                // Reads the values back in the order writeToParcel writes them; the !! assertions
                // hold because every String field is non-null when it is written.
                return MVQuestionDescription(
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readInt() != 0 // Чтение isRequired
                )
            }

            override fun newArray(size: Int): Array<MVQuestionDescription?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(description)
        parcel.writeInt(if (isIconVisible) 1 else 0)
        parcel.writeString(type)
        parcel.writeInt(if (isVisible) 1 else 0)
        parcel.writeString(translation)
        parcel.writeInt(if (isRequired) 1 else 0) // Запись isRequired
    }
}
