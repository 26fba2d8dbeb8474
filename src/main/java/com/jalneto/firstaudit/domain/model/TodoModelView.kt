/*
 * Carries one to-do entry between Android components as a Parcelable. The private Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. CREATOR routes
 * unparcelling through that constructor.
 */
package com.jalneto.firstaudit.domain.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Calendar

data class TodoModelView(
    val id: String,
    val tourId: Int,
    var assignmentId: String? = null,
    val username: String,
    val todoPeriod: TodoPeriod,
    val description: String,
    val station: String,
    val time: String,
    val todoCalender: Calendar,
    var state: TodoState,
    var isDeleted: Boolean
) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<TodoModelView> = object : Parcelable.Creator<TodoModelView> {
            override fun createFromParcel(source: Parcel): TodoModelView = TodoModelView(source)
            override fun newArray(size: Int): Array<TodoModelView?> = arrayOfNulls(size)
        }
    }

    /**
     * Every string except assignmentId is asserted non-null, so a null read throws. Period and
     * state are rebuilt by name, so valueOf throws if the name matches no current constant.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()!!,
        TodoPeriod.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readSerializable() as Calendar,
        TodoState.valueOf(parcel.readString()!!),
        parcel.readInt() != 0
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeInt(tourId)
        writeString(assignmentId)
        writeString(username)
        // Enums travel as their names rather than their numeric codes.
        writeString(todoPeriod.name)
        writeString(description)
        writeString(station)
        writeString(time)
        writeSerializable(todoCalender)
        writeString(state.name)
        // Written as 1 or 0; reading treats any non-zero value as true.
        writeInt((if (isDeleted) 1 else 0))
    }

    override fun describeContents(): Int = 0
}
