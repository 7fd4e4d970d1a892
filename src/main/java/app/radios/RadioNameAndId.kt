/*
 * An id and name pair passed as a Parcelable: writeToParcel writes id and then name, and the
 * Parcel constructor reads them back in that order.
 */
package app.radios

import android.os.Parcel
import android.os.Parcelable

data class RadioNameAndId(
    val id: String,
    val name: String
) : Parcelable {
    /**
     * If either string is read back as null, the !! check throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!) {
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(name)
        }
    }

    companion object CREATOR : Parcelable.Creator<RadioNameAndId> {
        override fun createFromParcel(parcel: Parcel): RadioNameAndId = RadioNameAndId(parcel)

        override fun newArray(size: Int): Array<RadioNameAndId?> = arrayOfNulls(size)
    }

}
