/*
 * Describes a played track with its tags, cover image URL, favourite flag and creation timestamp,
 * and lets it pass through an Android Parcel. writeToParcel and createFromParcel must keep the
 * same field order, because a Parcel holds values by position only.
 */
package com.seldefen.haitiradios.track

import android.os.Parcel
import android.os.Parcelable
import app.util.OwnStringUtils

data class Track (
        val id: String,
        var title: String,
        var artist: String,
        val album: String,
        val year: String,
        val imageUrl: String,
        var favored: Boolean = false,
        val metaCollected: Boolean = false,
        val timestamp: String = System.currentTimeMillis().toString(),
): Parcelable {
    /**
     * Joins title, artist, album and year with no separator and hands the result to
     * normalizeForSearch, giving one string that covers all four fields.
     */
    fun getData() = OwnStringUtils.getInstance().normalizeForSearch("$title$artist$album$year")

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(artist)
        dest.writeString(album)
        dest.writeString(year)
        dest.writeString(imageUrl)
        // Booleans travel as ints, 1 for true and 0 for false; createFromParcel reads any nonzero
        // value as true.
        dest.writeInt(if (favored) 1 else 0)
        dest.writeInt(if (metaCollected) 1 else 0)
        dest.writeString(timestamp)
    }

    companion object CREATOR : Parcelable.Creator<Track> {
        /**
         * Every string is read with !!, so a Parcel holding a null string at any of these
         * positions throws instead of building a Track.
         */
        override fun createFromParcel(parcel: Parcel): Track {
            return Track(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Track?> {
            return arrayOfNulls(size)
        }
    }
}
