package app.audio

/** The player's state as published in AppSettings.playbackState. */
enum class PlaybackState {
    STOPPED,
    BUFFERING,
    PLAYING,
    MUTED
}
