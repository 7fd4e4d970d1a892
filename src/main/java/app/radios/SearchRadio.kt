/*
 * Search entry for a radio, holding a cleansed name, a like count, an optional click date and
 * content. It is sent between components as a Parcelable, written and read in matching order.
 */
package app.radios

import android.os.Parcel
import android.os.Parcelable

data class SearchRadio(
    val id : String                 ,
    val cleansedName : String       ,
    val likes : Int                 ,
    val dateClicked: String?        ,
    val content: String
) : Parcelable {
    /**
     * likes travels as an int; only dateClicked may be null, and any of the other strings throws
     * at !! if it is read back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()!!) {
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(cleansedName)
            writeInt(likes)
            writeString(dateClicked)
            writeString(content)
        }
    }

    companion object CREATOR : Parcelable.Creator<SearchRadio> {
        override fun createFromParcel(parcel: Parcel): SearchRadio = SearchRadio(parcel)

        override fun newArray(size: Int): Array<SearchRadio?> = arrayOfNulls(size)
    }
}
