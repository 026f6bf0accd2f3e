/*
 * Models attachment input as either a file path on disk or an in-memory clipboard image.
 */
package space.pritezo.desktop

import java.awt.Image
import java.nio.file.Path

internal sealed interface DesktopAttachmentTransfer {
    data class FilePath(val path: Path) : DesktopAttachmentTransfer

    data class ClipboardImage(val image: Image) : DesktopAttachmentTransfer
}
