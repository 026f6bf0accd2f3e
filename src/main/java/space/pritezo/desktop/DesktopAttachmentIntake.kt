/*
 * Turns a picked, dropped or pasted source into a prepared copy under one of two app-owned roots,
 * and describes it with a VisualAttachmentUploadRecord ready to upload. preparePath routes by
 * extension. Decodable images are scaled and re-encoded as bounded JPEGs. Videos are copied into
 * the visual lane or the session file lane by size, and are shrunk first when over their MIME
 * ceiling. Everything else is copied byte for byte under a resolved MIME type, and so are images
 * that cannot be decoded or bounded. Each write is staged in a .tmp sibling, size-checked and then
 * moved over the destination; on any exception both files are deleted. discard and
 * sweepOrphanedPreparedFiles remove prepared files only inside those two roots.
 */
package space.pritezo.desktop

import java.awt.Color
import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import kotlin.math.max
import kotlin.math.min
import java.awt.Component
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.pritezo.app.data.PREPARED_VISUAL_UPLOAD_MAX_BYTES
import space.pritezo.app.data.PREPARED_VISUAL_UPLOAD_MAX_LONG_EDGE_PX
import space.pritezo.app.data.PreparedVideoLane
import space.pritezo.app.data.VISUAL_PREPROCESS_SOURCE_MAX_BYTES
import space.pritezo.app.data.VisualAttachmentSourceKind
import space.pritezo.app.data.VisualAttachmentUploadRecord
import space.pritezo.app.data.VisualAttachmentUploadState
import space.pritezo.app.data.preparedSessionAttachmentUploadMaxBytesForMimeType
import space.pritezo.app.data.preparedVideoLane
import space.pritezo.app.data.sessionAttachmentKindForMimeType
import space.pritezo.app.data.sessionAttachmentMimeTypeIsVideo
import space.pritezo.app.data.sessionAttachmentMimeTypesByExtension
import space.pritezo.app.data.visualVideoMimeTypesByExtension

/**
 * These extensions go to JPEG re-encoding first; if that fails, they fall back to a plain copy
 * typed by imageMimeTypeForExtension.
 */
internal val desktopImageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

/**
 * preparePath checks this map after the video map, so an extension found in both would be handled
 * as video.
 */
internal val desktopHeifMimeTypesByExtension = mapOf(
    "heic" to "image/heic",
    "heif" to "image/heif",
)

/**
 * Accepts every file; preparePath does the routing by extension afterwards.
 */
internal const val DESKTOP_ATTACHMENT_FILE_DIALOG_PATTERN = "*.*"
/**
 * writeBoundedJpeg tries these highest first; an empty list would make every image fail with the
 * too-large error.
 */
private val DESKTOP_JPEG_QUALITY_STEPS = listOf(0.9f, 0.78f, 0.65f, 0.5f)

/**
 * This is an IllegalArgumentException message, so prepareImageOrFormatNeutralFile takes it as a
 * cue to fall back to a plain copy.
 */
private const val VISUAL_PREPARED_FILE_TOO_LARGE_ERROR = "visual_prepared_file_too_large"
/**
 * Empty is checked before oversized, so a zero-byte file reports EmptyFile whatever
 * tooLargeFailure is, and negative sizes also count as empty. The bound is inclusive: with
 * maximumBytes 100, sizes 1 to 100 pass, 0 gives EmptyFile and 101 gives tooLargeFailure.
 */
internal fun requireAttachmentSize(
    byteSize: Long,
    maximumBytes: Long,
    tooLargeFailure: DesktopAttachmentPreparationFailure,
) {
    if (byteSize <= 0L) {
        throw DesktopAttachmentPreparationException(DesktopAttachmentPreparationFailure.EmptyFile)
    }
    if (byteSize > maximumBytes) {
        throw DesktopAttachmentPreparationException(tooLargeFailure)
    }
}

/**
 * True when the transfer offers an image, or its file list holds at least one regular file; image
 * data itself is not read.
 */
internal fun desktopAttachmentTransferAvailable(transferable: Transferable): Boolean =
    transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ||
        transferable.desktopAttachmentFilePath() != null

/**
 * A regular file wins over an inline image when both are offered; returns null when neither yields
 * usable data.
 */
internal fun desktopAttachmentTransfer(transferable: Transferable): DesktopAttachmentTransfer? {
    val fileTransfer = transferable.desktopAttachmentFilePath()?.let { DesktopAttachmentTransfer.FilePath(it) }
    val imageTransfer =
        if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            // Any exception, or a payload that is not an Image, is treated as no image instead of
            // failing the paste.
            runCatching {
                transferable.getTransferData(DataFlavor.imageFlavor) as? Image
            }.getOrNull()?.let(DesktopAttachmentTransfer::ClipboardImage)
        } else {
            null
        }
    return fileTransfer ?: imageTransfer
}

/**
 * Returns the first list entry that is a File and, once absolute and normalized, a regular file;
 * directories and missing paths are skipped, and any exception during retrieval gives null.
 */
private fun Transferable.desktopAttachmentFilePath(): Path? {
    if (!isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        return null
    }
    return runCatching {
        val files = getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
        files
            ?.asSequence()
            ?.filterIsInstance<File>()
            ?.map(File::toPath)
            ?.map { it.toAbsolutePath().normalize() }
            ?.firstOrNull { Files.isRegularFile(it) }
    }.getOrNull()
}

/**
 * An image that is already a BufferedImage is returned as the same instance, not copied. Otherwise
 * ImageIcon loads the image fully so its size is known; a width or height of -1 or 0 fails the
 * require with an IllegalArgumentException. The ARGB copy keeps any alpha channel.
 */
internal fun Image.toBufferedImage(): BufferedImage {
    if (this is BufferedImage) {
        return this
    }
    val loadedImage = ImageIcon(this).image
    val width = loadedImage.getWidth(null)
    val height = loadedImage.getHeight(null)
    require(width > 0 && height > 0) { "clipboard_image_dimensions_unavailable" }
    val buffered = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    buffered.createGraphics().use { graphics -> graphics.drawImage(loadedImage, 0, 0, null) }
    return buffered
}

/**
 * Scales down proportionally so the longer side is at most maxLongEdge, and never scales up. With
 * maxLongEdge 2048, a 4000x3000 source gets scale 0.512 and becomes 2048x1536, while a 1000x800
 * source stays 1000x800. Sides are truncated and floored at 1, so a 10000x1 strip stays 1 pixel
 * tall. A new RGB image is always returned.
 */
internal fun fitWithinLongEdge(source: BufferedImage, maxLongEdge: Int): BufferedImage {
    val scale = min(1.0, maxLongEdge.toDouble() / max(source.width, source.height))
    val width = max(1, (source.width * scale).toInt())
    val height = max(1, (source.height * scale).toInt())
    val rgb = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    rgb.createGraphics().use { graphics ->
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, width, height)
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        graphics.drawImage(source, 0, 0, width, height, null)
    }
    return rgb
}

// Re-encodes at decreasing JPEG qualities until the file fits within 8 MiB.
internal fun writeBoundedJpeg(image: BufferedImage, destination: Path) {
    // The first registered JPEG writer is reused for every attempt. error() throws
    // IllegalStateException, which prepareImageOrFormatNeutralFile does not catch, so a missing
    // writer fails the whole preparation.
    val writer = ImageIO.getImageWritersByFormatName("jpeg").asSequence().firstOrNull()
        ?: error("jpeg_writer_unavailable")
    try {
        // For example, if quality 0.9 gives a file over the limit and 0.78 fits, the loop returns
        // after the second write.
        for (quality in DESKTOP_JPEG_QUALITY_STEPS) {
            DesktopAttachmentEncoding.writeJpegAtQuality(writer, image, destination, quality)
            // PREPARED_VISUAL_UPLOAD_MAX_BYTES is 8 MiB. Each attempt overwrites destination, so if
            // all qualities fail, the file from the lowest quality remains.
            if (Files.size(destination) <= PREPARED_VISUAL_UPLOAD_MAX_BYTES) {
                return
            }
        }
        // Reached only when every step, down to 0.5, is still over the limit.
        throw IllegalArgumentException(VISUAL_PREPARED_FILE_TOO_LARGE_ERROR)
    } finally {
        // Runs on success and on failure, and releases the writer's resources.
        writer.dispose()
    }
}

/**
 * Returns the text after the last dot, lower-cased with Locale.ROOT. "scan.PDF" gives "pdf",
 * "a.tar.gz" gives "gz", and a name with no dot gives an empty string.
 */
internal fun Path.extensionLowercase(): String =
    fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)

/**
 * Covers every entry of desktopImageExtensions, so the image fallback keeps a specific type; any
 * other extension becomes application/octet-stream.
 */
internal fun imageMimeTypeForExtension(extension: String): String =
    when (extension) {
        "bmp" -> "image/bmp"
        "gif" -> "image/gif"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

/**
 * The staging file sits in the destination's directory with .tmp appended, so x.jpg stages as
 * x.jpg.tmp. It therefore stays under the same prepared root, where sweepOrphanedPreparedFiles can
 * find leftovers.
 */
internal fun desktopTemporarySibling(destination: Path): Path =
    destination.resolveSibling("${destination.fileName}.tmp")

/**
 * Graphics2D is not Closeable, so this helper disposes it in finally even when drawing throws.
 */
private inline fun <T : Graphics2D, R> T.use(block: (T) -> R): R =
    try {
        block(this)
    } finally {
        dispose()
    }

/**
 * Roots, dispatcher, clock, id source, MIME probe and shrinker are constructor parameters, so each
 * can be replaced. The defaults use the app's data roots, Dispatchers.IO, system time and
 * dash-free random UUIDs.
 */
internal class DesktopAttachmentIntake(
    private val preparedVisualRoot: Path = DesktopAppData.preparedVisualRoot,
    private val preparedAttachmentRoot: Path = DesktopAppData.preparedAttachmentRoot,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    private val newAttachmentId: () -> String = { java.util.UUID.randomUUID().toString().replace("-", "") },
    private val probeMimeType: (Path) -> String? = { path -> runCatching { Files.probeContentType(path) }.getOrNull() },
    private val videoShrinker: DesktopVideoShrinker = DesktopWindowsVideoShrinker.packaged(),
) {
    // The filter label lists the supported kinds, but the pattern accepts any file; the result is
    // whatever DesktopNativeFileDialog.openFile returns.
    fun chooseSourceFile(parent: Component): Path? =
        DesktopNativeFileDialog.openFile(
            parent = parent,
            request =
                DesktopOpenFileDialogRequest(
                    title = "Choose a file, photo, or video for Buddy",
                    filter =
                        DesktopFileDialogFilter(
                            label = "Photos, videos, and documents (PDF, Word, Excel, PowerPoint, Open Document, rich text, text, Markdown, CSV, JSON, code, config, and log files)",
                            pattern = DESKTOP_ATTACHMENT_FILE_DIALOG_PATTERN,
                        ),
                ),
        )

    // Moves preparePath onto ioDispatcher, because decoding, copying and shrinking all block.
    suspend fun prepare(source: Path, accountId: String, sessionId: String): VisualAttachmentUploadRecord = withContext(ioDispatcher) {
        preparePath(source, accountId, sessionId)
    }

    // A missing or non-regular source fails before any routing. Branch order matters: image
    // extensions first, then video, then HEIF, then everything else. For example, "Photo.JPG"
    // takes the image branch, while an unknown extension reaches the last branch, where the
    // override may be null and DesktopFileTypeResolver decides the type.
    internal suspend fun preparePath(source: Path, accountId: String, sessionId: String): VisualAttachmentUploadRecord {
        if (!Files.isRegularFile(source)) throw IllegalArgumentException("attachment_source_file_missing")
        val extension = source.fileName.toString().substringAfterLast('.', "").lowercase()
        return when {
            extension in desktopImageExtensions -> prepareImageOrFormatNeutralFile(source, accountId, sessionId)
            extension in visualVideoMimeTypesByExtension -> prepareVideo(source, extension, accountId, sessionId)
            // HEIF/HEIC travel as format-neutral files with their own MIME type.
            extension in desktopHeifMimeTypesByExtension ->
                prepareFormatNeutralFile(source, accountId, sessionId, desktopHeifMimeTypesByExtension.getValue(extension))
            else ->
                prepareFormatNeutralFile(
                    source,
                    accountId,
                    sessionId,
                    mimeTypeOverride = sessionAttachmentMimeTypesByExtension[extension],
                )
        }
    }

    // File drops go through the Path overload and its dispatcher switch; pasted images go to
    // prepareClipboardImage.
    suspend fun prepare(
        source: DesktopAttachmentTransfer,
        accountId: String,
        sessionId: String,
    ): VisualAttachmentUploadRecord =
        when (source) {
            is DesktopAttachmentTransfer.FilePath -> prepare(source.path, accountId, sessionId)
            is DesktopAttachmentTransfer.ClipboardImage -> prepareClipboardImage(source.image, accountId, sessionId)
        }

    private suspend fun prepareClipboardImage(image: Image, accountId: String, sessionId: String): VisualAttachmentUploadRecord = withContext(ioDispatcher) {
        // The conversion runs before anything is written, so an image with unavailable dimensions
        // fails without leaving files behind.
        val buffered = image.toBufferedImage()
        val now = currentTimeMillis()
        // Unlike the copy paths, the local id and both idempotency keys each call newAttachmentId
        // separately, so their suffixes differ.
        val localId = "desktop_visual_${newAttachmentId()}"
        Files.createDirectories(preparedVisualRoot)
        val destination = preparedVisualRoot.resolve("$localId.jpg")
        val temporary = desktopTemporarySibling(destination)
        try {
            val prepared = fitWithinLongEdge(buffered, maxLongEdge = PREPARED_VISUAL_UPLOAD_MAX_LONG_EDGE_PX)
            writeBoundedJpeg(prepared, temporary)
            desktopReplaceFile(temporary, destination)
            val byteSize = Files.size(destination)
            // PREPARED_VISUAL_UPLOAD_MAX_BYTES is 8 MiB. This is checked on the written JPEG, so the
            // check runs after the replace and relies on the catch below for cleanup.
            requireAttachmentSize(byteSize, PREPARED_VISUAL_UPLOAD_MAX_BYTES, DesktopAttachmentPreparationFailure.FileTooLarge)
            // There is no source file, so localUri points at the prepared JPEG itself; the width
            // and height are those after scaling.
            VisualAttachmentUploadRecord(
                accountId = accountId,
                localUploadId = localId,
                localUri = destination.toUri().toString(),
                preparedFilePath = destination.toString(),
                sourceKind = VisualAttachmentSourceKind.Clipboard,
                displayName = "Pasted image",
                title = "Pasted image",
                mimeType = "image/jpeg",
                byteSize = byteSize,
                widthPx = prepared.width,
                heightPx = prepared.height,
                uploadIdempotencyKey = "visual_upload_${newAttachmentId()}",
                messageIdempotencyKey = "visual_message_${newAttachmentId()}",
                sessionId = sessionId,
                state = VisualAttachmentUploadState.ReadyToUpload,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            )
        } catch (error: Exception) {
            // The original exception is rethrown unchanged after cleanup, so callers still see its
            // type.
            Files.deleteIfExists(temporary)
            Files.deleteIfExists(destination)
            throw error
        }
    }

    // Decodes, scales and re-encodes a file image into the visual root. The too-large and
    // unsupported-format failures raised here are IllegalArgumentExceptions, which the caller
    // turns into a plain copy.
    private fun prepareImage(source: Path, accountId: String, sessionId: String): VisualAttachmentUploadRecord {
        // VISUAL_PREPROCESS_SOURCE_MAX_BYTES is 50 MiB. The source is rejected before ImageIO is asked
        // to decode it.
        requireAttachmentSize(Files.size(source), VISUAL_PREPROCESS_SOURCE_MAX_BYTES, DesktopAttachmentPreparationFailure.FileTooLarge)
        // ImageIO.read returns null when no installed reader recognises the file; that null
        // becomes an IllegalArgumentException so the caller's fallback can take over.
        val decoded = ImageIO.read(source.toFile()) ?: throw IllegalArgumentException("visual_source_format_unsupported")
        val now = currentTimeMillis()
        val localId = "desktop_visual_${newAttachmentId()}"
        Files.createDirectories(preparedVisualRoot)
        val destination = preparedVisualRoot.resolve("$localId.jpg")
        val temporary = desktopTemporarySibling(destination)
        try {
            val prepared = fitWithinLongEdge(decoded, maxLongEdge = PREPARED_VISUAL_UPLOAD_MAX_LONG_EDGE_PX)
            writeBoundedJpeg(prepared, temporary)
            desktopReplaceFile(temporary, destination)
            val byteSize = Files.size(destination)
            requireAttachmentSize(byteSize, PREPARED_VISUAL_UPLOAD_MAX_BYTES, DesktopAttachmentPreparationFailure.FileTooLarge)
            // localUri keeps the original file's URI while preparedFilePath points at the JPEG
            // copy; the MIME type is always image/jpeg, whatever the source format.
            return VisualAttachmentUploadRecord(
                accountId = accountId,
                localUploadId = localId,
                localUri = source.toUri().toString(),
                preparedFilePath = destination.toString(),
                sourceKind = VisualAttachmentSourceKind.FilePicker,
                displayName = source.fileName.toString(),
                title = source.fileName.toString(),
                mimeType = "image/jpeg",
                byteSize = byteSize,
                widthPx = prepared.width,
                heightPx = prepared.height,
                uploadIdempotencyKey = "visual_upload_${newAttachmentId()}",
                messageIdempotencyKey = "visual_message_${newAttachmentId()}",
                sessionId = sessionId,
                state = VisualAttachmentUploadState.ReadyToUpload,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            )
        } catch (error: Exception) {
            Files.deleteIfExists(temporary)
            Files.deleteIfExists(destination)
            throw error
        }
    }

    // When decoding or bounding fails, copies the original file under its extension's MIME type
    // instead. EmptyFile is rethrown because the copy path would reject the file the same way. The
    // catch order matters: DesktopAttachmentPreparationException extends IllegalArgumentException,
    // so it has to be tested first. For example, a PNG over VISUAL_PREPROCESS_SOURCE_MAX_BYTES is
    // copied as image/png if its MIME ceiling allows it; otherwise the copy path raises
    // FileTooLarge. Exceptions of any other type propagate.
    private fun prepareImageOrFormatNeutralFile(source: Path, accountId: String, sessionId: String) =
        try {
            prepareImage(source, accountId, sessionId)
        } catch (error: DesktopAttachmentPreparationException) {
            if (error.failure == DesktopAttachmentPreparationFailure.EmptyFile) throw error
            prepareFormatNeutralImage(source, accountId, sessionId)
        } catch (_: IllegalArgumentException) {
            prepareFormatNeutralImage(source, accountId, sessionId)
        }

    // Keeps the specific image type for the copy; for example, "scan.webp" is copied as
    // image/webp.
    private fun prepareFormatNeutralImage(source: Path, accountId: String, sessionId: String) =
        prepareFormatNeutralFile(
            source,
            accountId,
            sessionId,
            imageMimeTypeForExtension(source.extensionLowercase()),
        )

    // Copies the source byte for byte into the attachment root as a .bin file. The MIME type must
    // map to a session attachment kind, and the source must fit that type's ceiling; video types
    // report VideoFileTooLarge. When identity is given, its URI and name replace those of source.
    private fun prepareFormatNeutralFile(
        source: Path,
        accountId: String,
        sessionId: String,
        mimeTypeOverride: String? = null,
        identity: DesktopPreparedSourceIdentity? = null,
    ): VisualAttachmentUploadRecord {
        val mimeType = DesktopFileTypeResolver.resolve(source, mimeTypeOverride, probeMimeType)
        // A MIME type with no session attachment kind is not sendable; refuse rather than guess.
        val attachmentKind = sessionAttachmentKindForMimeType(mimeType)
            ?: throw IllegalStateException("session_attachment_mime_type_not_supported")
        // Measured once before the copy, then reused for the completeness check and for the
        // record.
        val sourceSize = Files.size(source)
        requireAttachmentSize(
            sourceSize,
            preparedSessionAttachmentUploadMaxBytesForMimeType(mimeType),
            if (sessionAttachmentMimeTypeIsVideo(mimeType)) DesktopAttachmentPreparationFailure.VideoFileTooLarge
            else DesktopAttachmentPreparationFailure.FileTooLarge,
        )
        val now = currentTimeMillis()
        // One suffix feeds the local id and both idempotency keys, which ties them to the same
        // prepared file.
        val idSuffix = newAttachmentId()
        val localId = "desktop_attachment_$idSuffix"
        Files.createDirectories(preparedAttachmentRoot)
        val destination = preparedAttachmentRoot.resolve("$localId.bin")
        val temporary = desktopTemporarySibling(destination)
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING)
            // If the copied size differs from the earlier measurement, for example because the
            // source changed during the copy, the method aborts and the cleanup below runs.
            if (Files.size(temporary) != sourceSize) throw IllegalArgumentException("session_attachment_copy_incomplete")
            desktopReplaceFile(temporary, destination)
            return VisualAttachmentUploadRecord(
                accountId = accountId,
                localUploadId = localId,
                localUri = identity?.localUri ?: source.toUri().toString(),
                preparedFilePath = destination.toString(),
                sourceKind = VisualAttachmentSourceKind.FilePicker,
                displayName = identity?.displayName ?: source.fileName.toString(),
                title = identity?.displayName ?: source.fileName.toString(),
                mimeType = mimeType,
                byteSize = sourceSize,
                uploadIdempotencyKey = "attachment_upload_$idSuffix",
                messageIdempotencyKey = "attachment_message_$idSuffix",
                sessionId = sessionId,
                state = VisualAttachmentUploadState.ReadyToUpload,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
                attachmentKind = attachmentKind,
            )
        } catch (error: Exception) {
            Files.deleteIfExists(temporary)
            Files.deleteIfExists(destination)
            throw error
        }
    }

    // The ceiling is inclusive, so a file of exactly maxBytes is routed without shrinking.
    private suspend fun prepareVideo(
        source: Path,
        extension: String,
        accountId: String,
        sessionId: String,
    ): VisualAttachmentUploadRecord {
        // preparePath calls this only for extensions from the same map, so getValue finds a key.
        val mimeType = visualVideoMimeTypesByExtension.getValue(extension)
        val maxBytes = preparedSessionAttachmentUploadMaxBytesForMimeType(mimeType)
        if (Files.size(source) <= maxBytes) {
            return prepareVideoByLane(source, extension, accountId, sessionId, identity = null)
        }
        // Over the ceiling: shrink into a scratch MP4 first, then route that copy like
        // any other prepared video.
        Files.createDirectories(preparedVisualRoot)
        // A fresh name per call keeps shrinks apart. Because the file sits under a prepared root,
        // any copy left behind falls within the sweep.
        val shrunk = preparedVisualRoot.resolve("desktop_shrink_${newAttachmentId()}.mp4")
        try {
            // Every outcome except Shrunk throws the matching
            // DesktopAttachmentPreparationException; the detail carried by Failed is not used.
            when (val outcome = videoShrinker.shrink(source, maxBytes, shrunk)) {
                DesktopVideoShrinkOutcome.Unavailable ->
                    throw DesktopAttachmentPreparationException(DesktopAttachmentPreparationFailure.VideoShrinkUnavailable)
                is DesktopVideoShrinkOutcome.Failed ->
                    throw DesktopAttachmentPreparationException(DesktopAttachmentPreparationFailure.VideoShrinkFailed)
                DesktopVideoShrinkOutcome.NeedsHevcDecoder ->
                    throw DesktopAttachmentPreparationException(DesktopAttachmentPreparationFailure.VideoNeedsHevcDecoder)
                DesktopVideoShrinkOutcome.Unreadable ->
                    throw DesktopAttachmentPreparationException(DesktopAttachmentPreparationFailure.VideoUnreadable)
                is DesktopVideoShrinkOutcome.Shrunk -> Unit
            }
            // The content is now MP4, so the shown name keeps the original base with .mp4:
            // "Holiday.mov" becomes "Holiday.mp4" and "a.b.mkv" becomes "a.b.mp4".
            val identity = DesktopPreparedSourceIdentity(
                displayName = source.fileName.toString().substringBeforeLast('.') + ".mp4",
                localUri = source.toUri().toString(),
            )
            // The routed copy still runs its own size checks, so a shrink that lands above every
            // ceiling fails there. The route looks up "mp4" with getValue, so that key must exist
            // in visualVideoMimeTypesByExtension.
            return prepareVideoByLane(shrunk, extension = "mp4", accountId, sessionId, identity)
        } finally {
            // The shrunk file is scratch output; the prepared copy is the durable artifact.
            Files.deleteIfExists(shrunk)
        }
    }

    /**
     * Routes a prepared video onto its lane by on-disk size: the visual lane or the
     * format-neutral session file lane. [identity] carries the originally picked name and
     * URI when [source] is a shrunk copy.
     */
    private fun prepareVideoByLane(
        source: Path,
        extension: String,
        accountId: String,
        sessionId: String,
        identity: DesktopPreparedSourceIdentity? = null,
    ): VisualAttachmentUploadRecord =
        when (preparedVideoLane(Files.size(source))) {
            // The visual branch still rechecks the size against the visual ceiling on its own.
            PreparedVideoLane.Visual -> prepareVisualVideo(source, extension, accountId, sessionId, identity)
            // The extension's video MIME type is passed as the override, and identity carries
            // through, so a shrunk copy keeps the picked file's name.
            PreparedVideoLane.SessionFile ->
                prepareFormatNeutralFile(
                    source,
                    accountId,
                    sessionId,
                    mimeTypeOverride = visualVideoMimeTypesByExtension.getValue(extension),
                    identity = identity,
                )
        }

    /**
     * Copies a video that fits the visual ceiling into the visual lane.
     */
    private fun prepareVisualVideo(
        source: Path,
        extension: String,
        accountId: String,
        sessionId: String,
        identity: DesktopPreparedSourceIdentity?,
    ): VisualAttachmentUploadRecord {
        val mimeType = visualVideoMimeTypesByExtension.getValue(extension)
        val sourceSize = Files.size(source)
        // Rechecks against the visual ceiling with the video-specific failure, even though the
        // lane was already chosen by size.
        requireAttachmentSize(sourceSize, PREPARED_VISUAL_UPLOAD_MAX_BYTES, DesktopAttachmentPreparationFailure.VideoFileTooLarge)
        val now = currentTimeMillis()
        val idSuffix = newAttachmentId()
        val localId = "desktop_visual_$idSuffix"
        Files.createDirectories(preparedVisualRoot)
        // The prepared name keeps the original extension, unlike the .bin used by the session file
        // lane.
        val destination = preparedVisualRoot.resolve("$localId.$extension")
        val temporary = desktopTemporarySibling(destination)
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING)
            if (Files.size(temporary) != sourceSize) throw IllegalArgumentException("visual_video_copy_incomplete")
            desktopReplaceFile(temporary, destination)
            // attachmentKind is fixed to video here, whereas the session file lane derives it from
            // the MIME type.
            return VisualAttachmentUploadRecord(
                accountId = accountId,
                localUploadId = localId,
                localUri = identity?.localUri ?: source.toUri().toString(),
                preparedFilePath = destination.toString(),
                sourceKind = VisualAttachmentSourceKind.FilePicker,
                displayName = identity?.displayName ?: source.fileName.toString(),
                title = identity?.displayName ?: source.fileName.toString(),
                mimeType = mimeType,
                byteSize = sourceSize,
                widthPx = 16,
                heightPx = 9,
                uploadIdempotencyKey = "visual_upload_$idSuffix",
                messageIdempotencyKey = "visual_message_$idSuffix",
                sessionId = sessionId,
                state = VisualAttachmentUploadState.ReadyToUpload,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
                attachmentKind = "video",
            )
        } catch (error: Exception) {
            Files.deleteIfExists(temporary)
            Files.deleteIfExists(destination)
            throw error
        }
    }

    // A blank path does nothing. The path is made absolute and normalized before the prefix test,
    // so only files inside a prepared root are deleted; "root/../elsewhere" normalizes to a path
    // outside the root and is left alone.
    suspend fun discard(record: VisualAttachmentUploadRecord) = withContext(ioDispatcher) {
        val path = record.preparedFilePath.takeIf { it.isNotBlank() }?.let(Path::of) ?: return@withContext
        val normalized = path.toAbsolutePath().normalize()
        val roots = preparedAttachmentRoots()
        if (roots.any { normalized.startsWith(it) }) Files.deleteIfExists(normalized)
    }

    // Deletes regular files directly inside each root that are not listed as active and were last
    // modified at or before the cutoff. Subdirectories are not entered, and staging .tmp files and
    // shrink scratch files qualify like any other file. Active paths go through the same absolute
    // and normalize step, so different spellings of one path still match.
    suspend fun sweepOrphanedPreparedFiles(activePreparedFilePaths: Set<String>, olderThanEpochMillis: Long) = withContext(ioDispatcher) {
        val active = activePreparedFilePaths.asSequence()
            .filter(String::isNotBlank)
            .map { Path.of(it).toAbsolutePath().normalize() }
            .toSet()
        preparedAttachmentRoots().forEach { root ->
            if (!Files.isDirectory(root)) return@forEach
            // Files.list holds an open directory stream, which use closes.
            Files.list(root).use { paths ->
                paths.filter { Files.isRegularFile(it) }.forEach { file ->
                    val normalized = file.toAbsolutePath().normalize()
                    val lastModified = Files.getLastModifiedTime(file).toMillis()
                    if (normalized !in active && lastModified <= olderThanEpochMillis) {
                        Files.deleteIfExists(file)
                    }
                }
            }
        }
    }

    // Both roots in absolute, normalized form, the shape that discard and the sweep compare
    // against.
    internal fun preparedAttachmentRoots(): List<Path> = listOf(
        preparedVisualRoot.toAbsolutePath().normalize(),
        preparedAttachmentRoot.toAbsolutePath().normalize(),
    )
}
