/*
 * Writes one image as a JPEG at an explicit quality through a writer the caller supplies, and
 * truncates whatever the destination already held. The writer is not disposed here, so one writer
 * can be reused across calls; each call rebinds its output.
 */
package space.pritezo.desktop

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.ImageWriter

internal object DesktopAttachmentEncoding {
    fun writeJpegAtQuality(
        writer: ImageWriter,
        image: BufferedImage,
        destination: Path,
        quality: Float,
    ) {
        Files.newOutputStream(destination).use { output ->
            ImageIO.createImageOutputStream(output).use { imageOutput ->
                writer.output = imageOutput
                val param = writer.defaultWriteParam
                // Explicit mode must be set before compressionQuality is accepted.
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = quality
                writer.write(null, IIOImage(image, null, null), param)
            }
        }
    }
}
