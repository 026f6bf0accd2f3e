/*
 * Launches the fallback video file through openDesktopThreadVideo on the given dispatcher, then
 * records the outcome in two Compose states.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal suspend fun openThreadVideoFallback(
    ioDispatcher: CoroutineDispatcher,
    fallbackFile: Path,
    openFailed: MutableState<Boolean>,
    openingExternal: MutableState<Boolean>,
) {
    // The external player is launched off the UI thread.
    val opened = withContext(ioDispatcher) { openDesktopThreadVideo(fallbackFile) }
    openFailed.value = !opened
    // Cleared only after the launch call returns, whether or not it opened the file.
    openingExternal.value = false
}
