package space.pritezo.app.ui.media

/**
 * Server media state for display or playback preparation.
 */
sealed interface ThreadMediaPlaybackCopyState {
    /** The representation has not finished preparing. */
    data object Preparing : ThreadMediaPlaybackCopyState

    /** The representation is available with its byte size. */
    data class Ready(val byteSize: Long) : ThreadMediaPlaybackCopyState

    /** The representation could not be prepared or read. */
    data object Failed : ThreadMediaPlaybackCopyState
}
