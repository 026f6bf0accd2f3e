/*
 * Bundles a dialog title and a file filter for an open-file dialog.
 */
package space.pritezo.desktop

internal data class DesktopOpenFileDialogRequest(
    val title: String,
    val filter: DesktopFileDialogFilter,
)
