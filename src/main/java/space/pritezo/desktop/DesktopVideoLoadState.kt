/*
 * A video load is either still loading, ready with a file path, or failed.
 */
package space.pritezo.desktop

import java.nio.file.Path

internal sealed interface DesktopVideoLoadState {
    data object Loading : DesktopVideoLoadState
    data class Ready(val path: Path) : DesktopVideoLoadState
    data object Failed : DesktopVideoLoadState
}
