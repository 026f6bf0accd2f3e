/*
 * Holds the state of one saved-file preview, which starts out loading, and derives its display
 * name and whether it can open externally.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.media.isServerDerivativeImageFileName
import space.pritezo.app.ui.model.SavedItem

internal data class DesktopSavedFilePreviewState(
    val item: SavedItem,
    val loading: Boolean = true,
    val content: DesktopSavedFilePreviewContent? = null,
    val contentBytes: ByteArray? = null,
    val downloadUrl: String? = null,
    val resolvedTitle: String? = null,
    val error: String? = null,
    val statusMessage: String? = null,
    val unavailable: Boolean = false,
) {
    val displayName: String
        get() = resolvedTitle?.takeIf(String::isNotBlank) ?: item.name

    val opensThroughServerDerivative: Boolean
        get() = item.accountFileReference != null && isServerDerivativeImageFileName(displayName)

    /**
     * True when the name alone is openable, or when the file has an account reference and a
     * server-derivative image name.
     */
    val canOpenExternally: Boolean
        get() =
            isDesktopSavedFileOpenableExternally(
                displayName,
            ) || opensThroughServerDerivative
}
