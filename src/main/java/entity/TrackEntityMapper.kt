package entity

import app.alarm2.TrackEntity
import com.seldefen.haitiradios.track.Track

fun TrackEntity.asDomainModel() = Track(
        id, title, artist, album, year, imageUrl, favored, metaCollected, timestamp
)
