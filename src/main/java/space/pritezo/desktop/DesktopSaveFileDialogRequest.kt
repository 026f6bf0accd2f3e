/*
 * Holds a save dialog's title, default file name, and optional extension and filter.
 */
package space.pritezo.desktop

internal data class DesktopSaveFileDialogRequest(
    val title: String,
    val defaultFileName: String,
    val defaultExtension: String? = null,
    val filter: DesktopFileDialogFilter? = null
)
