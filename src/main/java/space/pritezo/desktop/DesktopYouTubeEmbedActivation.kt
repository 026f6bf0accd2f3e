package space.pritezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable flag for whether the embedded player is active. */
class DesktopYouTubeEmbedActivation {
    /**
     * Compose state, so reads recompose on change; only activate() and close() write it.
     */
    var active by mutableStateOf(false)
        private set

    fun activate() {
        active = true
    }

    fun close() {
        active = false
    }
}
