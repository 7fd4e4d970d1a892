/*
 * Holds a radio's full detail fields and lets Android pass it between components as a Parcelable:
 * writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds them through the Parcel
 * constructor, which must read in that same order.
 */
package app.radios

import android.os.Parcel
import android.os.Parcelable

data class DetailedRadio(
    val id : String,
    val name : String,
    val audioUrl : String,
    val likes : String,
    var unavailable : Boolean,
    var favored: Boolean,
    val slogan : String,
    val tags : String
) : Parcelable {
    /**
     * Strings are read with !!, so a null in any of these slots throws; each boolean comes back
     * true for any non-zero int, so unavailable=true is written as 1 and read back as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!) {
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(name)
            writeString(audioUrl)
            writeString(likes)
            writeInt(if (unavailable) 1 else 0)
            writeInt(if (favored) 1 else 0)
            writeString(slogan)
            writeString(tags)
        }
    }

    companion object CREATOR : Parcelable.Creator<DetailedRadio> {
        override fun createFromParcel(parcel: Parcel): DetailedRadio = DetailedRadio(parcel)

        override fun newArray(size: Int): Array<DetailedRadio?> = arrayOfNulls(size)
    }
}
