/*
 * The UI state of a playback copy: being prepared, ready with its file, or failed.
 */
package space.pritezo.desktop

import java.nio.file.Path

internal sealed interface DesktopVideoPlaybackCopyUiState {
    data object Preparing : DesktopVideoPlaybackCopyUiState
    data class Ready(val file: Path) : DesktopVideoPlaybackCopyUiState
    data object Failed : DesktopVideoPlaybackCopyUiState
}
