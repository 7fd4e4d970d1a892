package app.alarm2

/**
 * A row of the track table, as RadioDao writes it.
 */
data class TrackEntity(
        val id: String,
        val title: String,
        val artist: String,
        val album: String,
        val year: String,
        val imageUrl: String,
        val favored: Boolean,
        val metaCollected: Boolean,
        val timestamp: String
)
