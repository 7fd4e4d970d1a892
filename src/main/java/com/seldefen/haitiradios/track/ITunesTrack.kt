package com.seldefen.haitiradios.track

import android.os.Parcel
import android.os.Parcelable

/**
 * One result of the iTunes search API, as Gson reads it.
 */
data class ITunesTrack (
        val kind: String?,
        val artistId: Int,
        val artistName: String?,
        val trackName: String?,
        val collectionName: String?,
        val artworkUrl100: String?,
        val releaseDate: String?,
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(kind)
        dest.writeInt(artistId)
        dest.writeString(artistName)
        dest.writeString(trackName)
        dest.writeString(collectionName)
        dest.writeString(artworkUrl100)
        dest.writeString(releaseDate)
    }

    companion object CREATOR : Parcelable.Creator<ITunesTrack> {
        override fun createFromParcel(parcel: Parcel): ITunesTrack {
            return ITunesTrack(
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ITunesTrack?> {
            return arrayOfNulls(size)
        }
    }
}

object ITunesTrackFactory {
    /** A result with no fields; artistId 0 marks it as no match. */
    fun emptyITunesTrack() = ITunesTrack(null, 0, null, null, null, null, null)
}
