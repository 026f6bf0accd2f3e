package space.pritezo.app.ui.media

/**
 * Display state for thread media content loading.
 */
sealed interface ThreadMediaLoadState {
    /**
     * Content is being loaded.
     */
    data object Loading : ThreadMediaLoadState

    /**
     * Content bytes are available.
     */
    data class Ready(val bytes: ByteArray) : ThreadMediaLoadState

    /**
     * Content could not be loaded.
     */
    data object Failed : ThreadMediaLoadState
}
