/*
 * Stand-in for the Compose media player library (io.github.kdroidfilter.composemediaplayer), which
 * no repository here serves. It holds only the members the desktop voice-message player calls.
 * Playback itself is a renderer this stand-in does not have: opening a file reports the player as
 * unavailable (an error), so the voice message shows its "unavailable" card instead of controls
 * that would play nothing.
 */
package io.github.kdroidfilter.composemediaplayer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** How a newly opened media starts. */
enum class InitialPlayerState {
    PLAY,
    PAUSE,
}

/** Player state read by the controls; every value stays at "nothing loaded". */
class VideoPlayerState {
    var error: String? by mutableStateOf(null)
        private set
    val isPlaying: Boolean = false
    val hasMedia: Boolean = false
    val isLoading: Boolean = false
    val duration: Double = 0.0
    val sliderPos: Float = 0f
    val positionText: String = "00:00"
    val durationText: String = "00:00"

    fun openUri(uri: String, initializeplayerState: InitialPlayerState = InitialPlayerState.PLAY) {
        error = "media_playback_unavailable"
    }

    fun play() = Unit

    fun pause() = Unit

    fun seekStart(value: Float) = Unit

    fun seekFinished() = Unit
}

@Composable
fun rememberVideoPlayerState(): VideoPlayerState = remember { VideoPlayerState() }
