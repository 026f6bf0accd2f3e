/*
 * Delays the Markdown parser warmup until two frames have been produced.
 */
package space.pritezo.desktop

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.withContext

internal suspend fun warmupFrameAndMarkdown(renderer: DesktopWorkspaceWindowRenderer) {
    // Wait two frames before warming up.
    withFrameNanos { }
    withFrameNanos { }
    // Runs the parser warmup on the renderer's default dispatcher.
    withContext(renderer.defaultDispatcher) {
        warmDesktopMarkdownParser()
    }
}
