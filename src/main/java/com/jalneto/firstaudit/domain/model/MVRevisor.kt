/*
 * Carries a reviser's name, end date, deficiency type and two flags, and writes them to a Parcel
 * in one fixed order that CREATOR reads back in the same order.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class MVRevisor(
    var fullName: String? = "",
    var revisorEndDate: Date? = null,
    var deficiencyType: String? = "",
    var isRevisorRequired: Boolean = false,
    var isDeficiencyType: Boolean
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MVRevisor> {
            override fun createFromParcel(parcel: Parcel): MVRevisor {
                return MVRevisor(
                    fullName = parcel.readString(),
                    revisorEndDate = parcel.readSerializable() as Date?,
                    deficiencyType = parcel.readString(),
                    isRevisorRequired = parcel.readInt() != 0,
                    isDeficiencyType = parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<MVRevisor?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The strings may be null, so the reading side has no assertions on them; booleans are stored
     * as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fullName)
        parcel.writeSerializable(revisorEndDate)
        parcel.writeString(deficiencyType)
        parcel.writeInt(if (isRevisorRequired) 1 else 0)
        parcel.writeInt(if (isDeficiencyType) 1 else 0)
    }
}
