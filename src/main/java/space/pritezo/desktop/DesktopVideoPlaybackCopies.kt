/*
 * Turns a thread media attachment into a local file for playback. The method first waits until the
 * loader reports a ready copy. It then reuses the cache's copy for that attachment and byte size,
 * or has the cache build one through the loader.
 */
package space.pritezo.desktop

import java.nio.file.Path
import kotlinx.coroutines.delay
import space.pritezo.app.ui.media.ThreadMediaAttachment
import space.pritezo.app.ui.media.ThreadMediaPlaybackCopyLoader
import space.pritezo.app.ui.media.ThreadMediaPlaybackCopyState
import space.pritezo.app.ui.media.awaitThreadMediaPlaybackCopy

internal class DesktopVideoPlaybackCopies(
    private val cache: DesktopThreadMediaCache,
    private val loader: ThreadMediaPlaybackCopyLoader,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    suspend fun prepare(attachment: ThreadMediaAttachment): Path? {
        // The injected pause function, which is coroutine delay by default, is handed to the await
        // helper.
        val state = awaitThreadMediaPlaybackCopy(loader, attachment, pause = pause)
        // Any state other than Ready ends preparation with null, so callers must handle a missing
        // path.
        if (state !is ThreadMediaPlaybackCopyState.Ready) return null
        // Reuse an already cached copy before preparing a new one.
        return cache.cachedPlaybackCopy(attachment, state.byteSize)
            ?: cache.preparePlaybackCopy(attachment, loader, state.byteSize)
    }
}
