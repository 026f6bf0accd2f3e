/*
 * Holds one file-dialog filter as a label paired with a match pattern.
 */
package space.pritezo.desktop

internal data class DesktopFileDialogFilter(
    val label: String,
    val pattern: String,
)
