package com.seldefen.haitiradios.track

import app.alarm2.TrackEntity

fun Track.asDatabaseModel(favored: Boolean) = TrackEntity(
        id, title, artist, album, year, imageUrl, favored, metaCollected, timestamp
)

object TrackMapper {
    fun asDatabaseModel(track: Track, favored: Boolean) = track.asDatabaseModel(favored)

    fun emptyTrack() = Track("", "", "", "", "", "")
}
