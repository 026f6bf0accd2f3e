package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.pritezo.app.ui.media.ThreadMediaLocalContentLoader
import space.pritezo.app.ui.media.ThreadMediaLocalContentStreamLoader

/**
 * Reads media that is still only on this device: the prepared copies of attachments waiting to be
 * uploaded, named by the prepared file path their upload record holds.
 */
internal class DesktopPreparedMediaLocalLoader(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ThreadMediaLocalContentLoader, ThreadMediaLocalContentStreamLoader {
    override suspend fun load(localContentPath: String): ByteArray = withContext(ioDispatcher) {
        Files.readAllBytes(Path.of(localContentPath))
    }

    override suspend fun stream(
        localContentPath: String,
        writeChunk: suspend (chunk: ByteArray, byteCount: Int) -> Unit,
    ) {
        val input = withContext(ioDispatcher) { Files.newInputStream(Path.of(localContentPath)) }
        input.use {
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = withContext(ioDispatcher) { input.read(buffer) }
                if (read < 0) break
                if (read > 0) writeChunk(buffer, read)
            }
        }
    }
}
