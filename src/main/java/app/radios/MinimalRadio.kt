/*
 * Lightweight radio record in which every field has a default, so MinimalRadio() gives empty
 * strings and both flags false. It is Parcelable, using the same field order for writing and
 * reading, and can be narrowed to a RadioNameAndId.
 */
package app.radios

import android.os.Parcel
import android.os.Parcelable

data class MinimalRadio(
    val id: String = "",
    val name : String = "",
    val audioUrl : String = "",
    val likes : String = "",
    var unavailable: Boolean = false,
    var favored: Boolean = false
) : Parcelable {
    /**
     * Must read the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0) {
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
        }
    }

    /**
     * Keeps only id and name, dropping the audio URL, likes and both flags.
     */
    fun toRadioNameAndId() : RadioNameAndId = RadioNameAndId(id, name)

    companion object CREATOR : Parcelable.Creator<MinimalRadio> {
        override fun createFromParcel(parcel: Parcel): MinimalRadio = MinimalRadio(parcel)

        override fun newArray(size: Int): Array<MinimalRadio?> = arrayOfNulls(size)
    }
}
