/*
 * Keeps downloaded thread media as flat files under root, each named by a SHA-256 of the
 * attachment identity plus representation, with an extension chosen per representation. Video,
 * audio and playback copies are streamed through streamIntoCache into a sibling temporary file and
 * replaced into place only once byte counts check out, while images are read and written as whole
 * byte arrays. Every cache hit or write refreshes the file's modified time, and sweep relies on
 * those times to delete files that belong to no active attachment and are older than a cutoff. All
 * file work runs on ioDispatcher.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.pritezo.app.ui.media.ThreadMediaAttachment
import space.pritezo.app.ui.media.ThreadMediaContentStreamLoader
import space.pritezo.app.ui.media.ThreadMediaKind
import space.pritezo.app.ui.media.ThreadMediaPlaybackCopyLoader
import space.pritezo.app.ui.media.ThreadMediaRepresentation

class DesktopThreadMediaCache(
    private val root: Path = DesktopAppData.threadMediaRoot,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Throws IllegalArgumentException unless the attachment is a Video, then reuses the Original
     * file when its size equals byteSize or downloads it otherwise.
     */
    suspend fun prepareVideo(
        attachment: ThreadMediaAttachment,
        streamLoader: ThreadMediaContentStreamLoader,
    ): Path = withContext(ioDispatcher) {
        preparePlayableInCache(attachment, ThreadMediaKind.Video, streamLoader)
    }

    /**
     * Lookup only: returns the Playback file when it is non-empty and exactly expectedBytes long,
     * refreshing its time, and null otherwise without downloading.
     */
    suspend fun cachedPlaybackCopy(
        attachment: ThreadMediaAttachment,
        expectedBytes: Long,
    ): Path? = withContext(ioDispatcher) {
        require(attachment.kind == ThreadMediaKind.Video) { "thread_media_cache_requires_video" }
        pathFor(attachment, ThreadMediaRepresentation.Playback)
            .takeIf { isUsableCachedFile(it, expectedBytes) }
            ?.also(::touch)
    }

    /**
     * Streams a fresh Playback copy without first checking for an existing one; a byte count other
     * than expectedBytes throws and leaves any earlier file untouched.
     */
    suspend fun preparePlaybackCopy(
        attachment: ThreadMediaAttachment,
        loader: ThreadMediaPlaybackCopyLoader,
        expectedBytes: Long,
    ): Path = withContext(ioDispatcher) {
        require(attachment.kind == ThreadMediaKind.Video) { "thread_media_cache_requires_video" }
        Files.createDirectories(root)
        val destination = pathFor(attachment, ThreadMediaRepresentation.Playback)
        streamIntoCache(destination, expectedBytes) { write ->
            loader.stream(attachment, write)
        }
    }

    suspend fun prepareAudio(
        attachment: ThreadMediaAttachment,
        streamLoader: ThreadMediaContentStreamLoader,
    ): Path = withContext(ioDispatcher) {
        preparePlayableInCache(attachment, ThreadMediaKind.Audio, streamLoader)
    }

    /**
     * The kind check runs before switching dispatchers, so a mismatch throws in the caller's
     * context.
     */
    suspend fun readImageBytes(
        attachment: ThreadMediaAttachment,
        representation: ThreadMediaRepresentation = ThreadMediaRepresentation.Original,
    ): ByteArray? {
        require(attachment.kind == ThreadMediaKind.Image) { "thread_media_cache_requires_image" }
        return withContext(ioDispatcher) {
            val cached = pathFor(attachment, representation)
            // Only Original has a known size (byteSize); derived representations pass null, so any
            // non-empty file counts as usable.
            val expectedBytes = attachment.byteSize.takeIf { representation == ThreadMediaRepresentation.Original }
            if (!isUsableCachedFile(cached, expectedBytes)) return@withContext null
            // A read failure yields null instead of throwing, and only a successful read refreshes
            // the modified time.
            runCatching { Files.readAllBytes(cached) }
                .onSuccess { touch(cached) }
                .getOrNull()
        }
    }

    suspend fun writeImageBytes(
        attachment: ThreadMediaAttachment,
        bytes: ByteArray,
        representation: ThreadMediaRepresentation = ThreadMediaRepresentation.Original,
    ) {
        withContext(ioDispatcher) {
            require(attachment.kind == ThreadMediaKind.Image) { "thread_media_cache_requires_image" }
            // An empty array is ignored silently, so nothing is cached and no file is touched.
            if (bytes.isEmpty()) return@withContext
            Files.createDirectories(root)
            val destination = pathFor(attachment, representation)
            val temporary = destination.resolveSibling(
                "${destination.fileName}.partial-${UUID.randomUUID()}"
            )
            // Set only after the replace succeeds, so the finally block deletes the temporary file
            // on failure but never after it has been moved into place.
            var completed = false
            try {
                Files.write(temporary, bytes)
                desktopReplaceFile(temporary, destination)
                completed = true
                touch(destination)
            } finally {
                if (!completed) Files.deleteIfExists(temporary)
            }
        }
    }

    /**
     * Same digest that forms the file name stem in pathFor, without the extension.
     */
    internal fun cacheKeyFor(
        attachment: ThreadMediaAttachment,
        representation: ThreadMediaRepresentation = ThreadMediaRepresentation.Original,
    ): String = digestFor(attachment, representation)

    private suspend fun preparePlayableInCache(
        attachment: ThreadMediaAttachment,
        requiredKind: ThreadMediaKind,
        streamLoader: ThreadMediaContentStreamLoader,
    ): Path {
        require(attachment.kind == requiredKind) { "thread_media_cache_kind_mismatch" }
        Files.createDirectories(root)
        val destination = pathFor(attachment)
        // A hit needs a non-empty file of exactly byteSize bytes; a truncated or stale file falls
        // through and is downloaded again.
        if (isUsableCachedFile(destination, attachment.byteSize)) {
            touch(destination)
            return destination
        }
        return streamIntoCache(destination, attachment.byteSize) { write ->
            streamLoader.stream(attachment, write)
        }
    }

    // Streams into a sibling temporary file and moves it into place only once the size checks pass.
    private suspend fun streamIntoCache(
        destination: Path,
        expectedBytes: Long?,
        stream: suspend (suspend (ByteArray, Int) -> Unit) -> Unit,
    ): Path {
        val temporary = destination.resolveSibling(
            "${destination.fileName}.partial-${UUID.randomUUID()}"
        )
        var completed = false
        // Sums each chunk, e.g. chunks of 4096, 4096 and 100 give 8292, which must equal
        // expectedBytes when one is given.
        var bytesWritten = 0L
        try {
            Files.newOutputStream(temporary).use { output ->
                stream { buffer, bytesRead ->
                    require(bytesRead in 1..buffer.size) { "thread_media_stream_chunk_invalid" }
                    output.write(buffer, 0, bytesRead)
                    bytesWritten += bytesRead
                }
            }
            // An empty stream is rejected even when no size is expected.
            require(bytesWritten > 0) { "thread_media_stream_empty" }
            // With null expectedBytes only the non-empty rule applies.
            expectedBytes?.let { require(bytesWritten == it) { "thread_media_stream_incomplete" } }
            desktopReplaceFile(temporary, destination)
            completed = true
            touch(destination)
            return destination
        } finally {
            if (!completed) Files.deleteIfExists(temporary)
        }
    }

    /**
     * Deletes files under root that belong to no active attachment and whose modified time is
     * before olderThanEpochMillis, e.g. now minus the retention constant below.
     */
    suspend fun sweep(
        activeAttachments: Collection<ThreadMediaAttachment>,
        olderThanEpochMillis: Long,
    ) {
        withContext(ioDispatcher) {
            if (!Files.isDirectory(root)) return@withContext
            // Every path an active attachment may use, whether or not the file exists yet.
            val activePaths = activeAttachments
                .asSequence()
                .flatMap { attachment ->
                    retainedRepresentations(attachment).asSequence().map { representation ->
                        pathFor(attachment, representation)
                    }
                }
                .toList()
            // Both sides pass through desktopPathKey, so membership is tested on the same key form
            // for listed and active paths.
            val activeLongForms = activePaths.mapTo(LinkedHashSet()) { desktopPathKey(it) }
            // Refresh retained entries so they are not considered stale.
            activePaths
                .asSequence()
                .filter(Files::isRegularFile)
                .forEach(::touch)
            // Lists root only, not subdirectories; leftover .partial files are regular files too
            // and are deleted once old enough.
            Files.list(root).use { stream ->
                stream
                    .filter(Files::isRegularFile)
                    .forEach { path ->
                        val normalized = path.toAbsolutePath().normalize()
                        // A file whose time cannot be read gets null and is kept.
                        val modifiedAt = runCatching {
                            Files.getLastModifiedTime(normalized).toMillis()
                        }.getOrNull()
                        val active = desktopPathKey(normalized) in activeLongForms
                        if (
                            !active &&
                            modifiedAt != null &&
                            modifiedAt < olderThanEpochMillis
                        ) {
                            // Deletion failures are ignored so one locked file does not stop the
                            // sweep.
                            runCatching { Files.deleteIfExists(normalized) }
                        }
                    }
            }
        }
    }

    /**
     * Attachments shown through a server derivative keep only their thumbnail and expanded
     * representations, so their Original file can be swept; videos keep Original and Playback;
     * everything else keeps Original.
     */
    private fun retainedRepresentations(attachment: ThreadMediaAttachment): Set<ThreadMediaRepresentation> =
        when {
            attachment.showsThroughServerDerivative -> setOf(
                attachment.thumbnailRepresentation,
                attachment.expandedRepresentation,
            )
            attachment.kind == ThreadMediaKind.Video -> setOf(
                ThreadMediaRepresentation.Original,
                ThreadMediaRepresentation.Playback,
            )
            else -> setOf(ThreadMediaRepresentation.Original)
        }

    internal fun pathFor(
        attachment: ThreadMediaAttachment,
        representation: ThreadMediaRepresentation = ThreadMediaRepresentation.Original,
    ): Path {
        // Original keeps the attachment's own extension, lowercased, letters and digits only, at
        // most 10 characters: "M4A!" becomes "m4a", and "" or "." becomes "bin".
        val extension = when (representation) {
            ThreadMediaRepresentation.Original -> attachment.fileExtension.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit).take(10).ifBlank { "bin" }
            ThreadMediaRepresentation.Preview -> "webp"
            ThreadMediaRepresentation.Playback -> "mp4"
            else -> "jpg"
        }
        val digest = digestFor(attachment, representation)
        return root.resolve("$digest.$extension")
    }

    private fun digestFor(
        attachment: ThreadMediaAttachment,
        representation: ThreadMediaRepresentation,
    ): String {
        // Fields are joined with newlines; Original adds no representation name, so its key
        // depends only on account, session, attachment and MIME type.
        val identity = buildList {
            add(attachment.accountId)
            add(attachment.sessionId)
            add(attachment.attachmentId)
            add(attachment.mimeType)
            if (representation != ThreadMediaRepresentation.Original) add(representation.name)
        }.joinToString(separator = "\n")
        val digest = MessageDigest.getInstance("SHA-256").digest(identity.encodeToByteArray())
        // Produces 64 lowercase hex characters; the mask turns byte -1 into 255 ("ff") and padding
        // turns 10 into "0a".
        return digest.joinToString(separator = "") { byte ->
            (byte.toInt() and HEX_BYTE_MASK).toString(HEX_RADIX).padStart(HEX_BYTE_WIDTH, '0')
        }
    }

    private fun isUsableCachedFile(path: Path, expectedBytes: Long?): Boolean {
        if (!Files.isRegularFile(path)) return false
        // A size that cannot be read counts as 0, which makes the file unusable.
        val actualBytes = runCatching { Files.size(path) }.getOrDefault(0L)
        return actualBytes > 0 && (expectedBytes == null || actualBytes == expectedBytes)
    }

    private fun touch(path: Path) {
        // Failure is ignored; the file then keeps its older time and may be swept sooner.
        runCatching { Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis())) }
    }
}

/**
 * 7 days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
 */
internal const val DESKTOP_THREAD_MEDIA_CACHE_RETENTION_MILLIS: Long = 7 * 24 * 60 * 60 * 1000L

private const val PREVIEW_IMAGE_FILE_EXTENSION: String = "webp"
private const val DISPLAY_IMAGE_FILE_EXTENSION: String = "jpg"
private const val PLAYBACK_VIDEO_FILE_EXTENSION: String = "mp4"
private const val THREAD_MEDIA_CACHE_REQUIRES_VIDEO: String = "thread_media_cache_requires_video"
/**
 * Mask, radix and width used by digestFor to print each signed byte as two hex digits.
 */
private const val HEX_BYTE_MASK: Int = 0xff
private const val HEX_RADIX: Int = 16
private const val HEX_BYTE_WIDTH: Int = 2

/**
 * The real path of [file] (links resolved) when it is a regular file inside [root]; null when it
 * is missing, unreadable or outside the media root.
 */
fun canonicalDesktopThreadMediaFile(file: Path, root: Path): Path? = runCatching {
    // Resolving both sides removes symbolic links and ".." before the containment test, and any
    // I/O failure ends in null.
    val canonicalRoot = root.toRealPath()
    // Path.startsWith compares whole name elements, so a sibling such as "media-old" is not
    // treated as inside "media".
    file.toRealPath().takeIf { canonical -> canonical.startsWith(canonicalRoot) && Files.isRegularFile(canonical) }
}.getOrNull()
