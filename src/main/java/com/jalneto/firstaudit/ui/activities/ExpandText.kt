/*
 * Carries the ids and mode the editor screen needs through an Intent as a Parcelable.
 * writeToParcel writes three strings and then the type, and createFromParcel reads them back in
 * that same order, so the two must change together.
 */
package com.jalneto.firstaudit.ui.activities

import android.os.Parcel
import android.os.Parcelable

data class ExpandText(val assignmentId: String, val questionId: String, val commentaryId: String? = null, val type: ExpandType): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(assignmentId)
        parcel.writeString(questionId)
        parcel.writeString(commentaryId)
        type.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExpandText> {
        override fun createFromParcel(parcel: Parcel): ExpandText {
            // Both ids are asserted non-null on read, so a parcel with a null id throws here,
            // while commentaryId may come back null.
            return ExpandText(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                ExpandType.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<ExpandText?> {
            return arrayOfNulls(size)
        }
    }


}
