/*
 * Pairs an optional slogan and website and passes them as a Parcelable, writing the slogan before
 * the website and reading them back in the same order.
 */
package app.radios

import android.os.Parcel
import android.os.Parcelable

// slogan and website descriptor
data class RadioSloganAndWebsite(
    val slogan: String?,
    val website: String?
) : Parcelable {
    /**
     * There is no !! here: a null written by writeString comes back as null, so missing values
     * survive the round trip.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()) {
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(slogan)
            writeString(website)
        }
    }

    companion object CREATOR : Parcelable.Creator<RadioSloganAndWebsite> {
        override fun createFromParcel(parcel: Parcel): RadioSloganAndWebsite = RadioSloganAndWebsite(parcel)

        override fun newArray(size: Int): Array<RadioSloganAndWebsite?> = arrayOfNulls(size)
    }

}
