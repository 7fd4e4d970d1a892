package app.audio

/** The player's state as published in AppSettings.playbackState. */
enum class PlaybackState2 {
    STOPPED,
    BUFFERING,
    PLAYING,
    MUTED
}
