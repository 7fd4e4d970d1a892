/*
 * Carries a search response's result count and track list across an Android Parcel. writeToParcel
 * writes the count as a Serializable, then the list size, then each track, and CREATOR reads them
 * back in that exact order.
 */
package com.seldefen.haitiradios.track

import android.os.Parcel
import android.os.Parcelable

internal data class ITunesResponse (
        val resultCount: Number,
        val results: List<ITunesTrack>
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(resultCount)
        // The size prefix tells createFromParcel how many tracks to read back; an empty list
        // writes 0 and comes back as an empty list.
        dest.writeInt(results.size)
        results.forEach { it.writeToParcel(dest, flags) }
    }

    companion object CREATOR : Parcelable.Creator<ITunesResponse> {
        override fun createFromParcel(parcel: Parcel): ITunesResponse {
            val resultCount = parcel.readSerializable()!! as Number
            val size = parcel.readInt()
            val tracks = ArrayList<ITunesTrack>(size)
            repeat(size) {
                tracks.add(ITunesTrack.createFromParcel(parcel))
            }
            return ITunesResponse(resultCount, tracks)
        }

        override fun newArray(size: Int): Array<ITunesResponse?> {
            return arrayOfNulls(size)
        }
    }
}
