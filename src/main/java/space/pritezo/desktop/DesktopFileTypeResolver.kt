/*
 * Chooses one MIME type for an attachment from three sources, in order: the caller's override, the
 * type registered for the file name, and the runtime probe.
 */
package space.pritezo.desktop

import java.nio.file.Path
import space.pritezo.app.data.normalizedSessionAttachmentMimeTypeOrBinary
import space.pritezo.app.data.sessionAttachmentMimeTypeForFileName

/** Applies user/filename authority before runtime detection and fails closed to binary. */
internal object DesktopFileTypeResolver {
    fun resolve(
        source: Path,
        mimeTypeOverride: String?,
        probeMimeType: (Path) -> String?,
    ): String {
        val registeredMimeType = sessionAttachmentMimeTypeForFileName(source.fileName.toString())
        // The probe always runs, even with an override. If it throws, the error is caught and it
        // counts as no result.
        val probedMimeType = runCatching { probeMimeType(source) }.getOrNull()
        // Example: with no override and no registered type, a probed value is used after
        // normalization.
        return normalizedSessionAttachmentMimeTypeOrBinary(mimeTypeOverride ?: registeredMimeType ?: probedMimeType)
    }
}
