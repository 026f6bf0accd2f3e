/*
 * Downloads an account file to a path chosen from its metadata by writing the streamed chunks to a
 * uniquely named temporary sibling, then handing that file to desktopReplaceFile, all on
 * ioDispatcher. The onMetadata callback must run before any chunk, because it opens the output
 * that writeChunk uses. The finally block closes any stream still open and deletes the temporary
 * file unless the replace step has taken it.
 */
package space.pritezo.desktop

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import space.pritezo.app.api.AccountFileApi
import space.pritezo.app.api.AccountFileMetadata

internal suspend fun writeDesktopAccountFile(
    api: AccountFileApi,
    fileReference: String,
    destination: (AccountFileMetadata) -> Path,
    ioDispatcher: CoroutineDispatcher,
): Path = withContext(ioDispatcher) {
    var desktopDestination: Path? = null
    var temporaryDestination: Path? = null
    var output: OutputStream? = null
    try {
        api.streamAccountFileContent(
            fileReference = fileReference,
            onMetadata = { metadata ->
                val resolvedDestination = destination(metadata)
                desktopDestination = resolvedDestination
                temporaryDestination = resolvedDestination.resolveSibling(
                    "${resolvedDestination.fileName}.${UUID.randomUUID()}.tmp",
                )
                output = Files.newOutputStream(temporaryDestination)
            },
            writeChunk = { buffer, count ->
                requireNotNull(output).write(buffer, 0, count)
            },
        )
        // Closing before the replace flushes the last bytes and releases the handle, and clearing
        // output stops the finally block from closing it a second time.
        requireNotNull(output).close(); output = null
        // Fails with IllegalArgumentException if the stream ended without ever delivering
        // metadata.
        val resolvedDestination = requireNotNull(desktopDestination)
        // A cancelled download stops here, before the destination is touched, and the finally
        // block deletes the partial temporary file.
        currentCoroutineContext().ensureActive()
        val temporaryPath = requireNotNull(temporaryDestination)
        desktopReplaceFile(temporaryPath, resolvedDestination)
        // Once replaced, the temporary path must not be deleted by the finally block.
        temporaryDestination = null
        resolvedDestination
    } finally {
        // Nested so that deletion still runs when close throws.
        try {
            output?.close()
        } finally {
            temporaryDestination?.let(Files::deleteIfExists)
        }
    }
}
