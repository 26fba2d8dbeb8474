/*
 * Two modes that travel inside ExpandText parcels; each constant is written as its name and read
 * back with valueOf, so a renamed constant makes parcels holding the old name throw.
 */
package com.jalneto.firstaudit.ui.activities

import android.os.Parcel
import android.os.Parcelable

enum class ExpandType: Parcelable {
    TEXT_QUESTION, COMMENTARY;

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExpandType> {
        override fun createFromParcel(parcel: Parcel): ExpandType {
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ExpandType?> {
            return arrayOfNulls(size)
        }
    }
}
