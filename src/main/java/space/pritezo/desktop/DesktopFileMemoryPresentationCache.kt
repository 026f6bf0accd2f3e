/*
 * Caches each account's memory list response as one JSON file under root. Read and write go
 * through the readSafeValue and writeSafeValue helpers with the response serializer. Clear deletes
 * the file.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path

import space.pritezo.app.api.ListMemoriesResponseDto
import space.pritezo.app.data.MemoryPresentationCache

internal class DesktopFileMemoryPresentationCache(
    private val root: Path,
) : MemoryPresentationCache {
    override fun read(accountId: String): ListMemoriesResponseDto? =
        readSafeValue(cacheFile(accountId), ListMemoriesResponseDto.serializer())

    override fun write(accountId: String, response: ListMemoriesResponseDto) {
        writeSafeValue(cacheFile(accountId), ListMemoriesResponseDto.serializer(), response)
    }

    override fun clear(accountId: String) {
        // runCatching swallows I/O errors, so clearing never throws even when the file is locked
        // or the directory is gone.
        runCatching { Files.deleteIfExists(cacheFile(accountId)) }
    }

    /**
     * The id reaches the path only through accountDigest, so read, write and clear for one id
     * always resolve to the same file.
     */
    private fun cacheFile(accountId: String): Path = root.resolve("${accountDigest(accountId)}.json")
}
