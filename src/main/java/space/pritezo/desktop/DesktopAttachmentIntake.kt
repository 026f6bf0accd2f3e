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

internal val desktopImageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

internal val desktopHeifMimeTypesByExtension = mapOf(
    "heic" to "image/heic",
    "heif" to "image/heif",
)

internal const val DESKTOP_ATTACHMENT_FILE_DIALOG_PATTERN = "*.*"
/**
 * Qualities are tried in this order, highest first; writeBoundedJpeg stops at the first one that
 * fits.
 */
private val DESKTOP_JPEG_QUALITY_STEPS = listOf(0.9f, 0.78f, 0.65f, 0.5f)

private const val VISUAL_PREPARED_FILE_TOO_LARGE_ERROR = "visual_prepared_file_too_large"
internal fun requireAttachmentSize(
    byteSize: Long,
    maximumBytes: Long,
    tooLargeFailure: DesktopAttachmentPreparationFailure,
) {
    // Zero or negative sizes are rejected as EmptyFile before the upper bound, so EmptyFile takes
    // precedence over tooLargeFailure.
    if (byteSize <= 0L) {
        throw DesktopAttachmentPreparationException(DesktopAttachmentPreparationFailure.EmptyFile)
    }
    if (byteSize > maximumBytes) {
        throw DesktopAttachmentPreparationException(tooLargeFailure)
    }
}

internal fun desktopAttachmentTransferAvailable(transferable: Transferable): Boolean =
    transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ||
        transferable.desktopAttachmentFilePath() != null

/**
 * A file path wins over image data when both are offered. A failed image fetch or non-Image data
 * yields null.
 */
internal fun desktopAttachmentTransfer(transferable: Transferable): DesktopAttachmentTransfer? {
    val fileTransfer = transferable.desktopAttachmentFilePath()?.let { DesktopAttachmentTransfer.FilePath(it) }
    val imageTransfer =
        if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            runCatching {
                transferable.getTransferData(DataFlavor.imageFlavor) as? Image
            }.getOrNull()?.let(DesktopAttachmentTransfer::ClipboardImage)
        } else {
            null
        }
    return fileTransfer ?: imageTransfer
}

/**
 * Returns the first listed entry that is an existing regular file, made absolute and normalized.
 * Directories and missing files are skipped, and any transfer failure gives null.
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

internal fun Image.toBufferedImage(): BufferedImage {
    if (this is BufferedImage) {
        return this
    }
    // ImageIcon waits for loading, so the sizes below are real; -1 means unavailable.
    val loadedImage = ImageIcon(this).image
    val width = loadedImage.getWidth(null)
    val height = loadedImage.getHeight(null)
    require(width > 0 && height > 0) { "clipboard_image_dimensions_unavailable" }
    val buffered = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    buffered.createGraphics().use { graphics -> graphics.drawImage(loadedImage, 0, 0, null) }
    return buffered
}

internal fun fitWithinLongEdge(source: BufferedImage, maxLongEdge: Int): BufferedImage {
    // Only shrinks, never enlarges: 4000x3000 with maxLongEdge 2048 gives scale 0.512 and
    // 2048x1536, while 1000x800 keeps its size.
    val scale = min(1.0, maxLongEdge.toDouble() / max(source.width, source.height))
    // Truncation can reach zero on extreme aspect ratios, so each side is at least 1.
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
    val writer = ImageIO.getImageWritersByFormatName("jpeg").asSequence().firstOrNull()
        ?: error("jpeg_writer_unavailable")
    try {
        for (quality in DESKTOP_JPEG_QUALITY_STEPS) {
            DesktopAttachmentEncoding.writeJpegAtQuality(writer, image, destination, quality)
            // 8_388_608 bytes is 8 MiB. Each attempt overwrites destination, so if all qualities
            // fail, the file from the lowest quality remains.
            if (Files.size(destination) <= 8_388_608L) {
                return
            }
        }
        throw IllegalArgumentException(VISUAL_PREPARED_FILE_TOO_LARGE_ERROR)
    } finally {
        // Disposed whether encoding fits, exceeds the limit or throws.
        writer.dispose()
    }
}

/**
 * Text after the last dot in Locale.ROOT lowercase: "Photo.JPG" gives "jpg", "a.tar.gz" gives
 * "gz".
 */
internal fun Path.extensionLowercase(): String =
    fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)

/**
 * Anything unlisted, including heic and heif, maps to application/octet-stream.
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
 * For example, photo.jpg becomes photo.jpg.tmp in the same directory.
 */
internal fun desktopTemporarySibling(destination: Path): Path =
    destination.resolveSibling("${destination.fileName}.tmp")

/**
 * Disposes the graphics context even when the block throws.
 */
private inline fun <T : Graphics2D, R> T.use(block: (T) -> R): R =
    try {
        block(this)
    } finally {
        dispose()
    }
