/*
 * Tracks audio loading as in progress, ready with the loaded file's path, or failed.
 */
package space.pritezo.desktop

import java.nio.file.Path

public sealed interface DesktopAudioLoadState {
    public data object Loading : DesktopAudioLoadState

    public data class Ready(
        public val path: Path,
    ) : DesktopAudioLoadState

    public data object Failed : DesktopAudioLoadState
}
