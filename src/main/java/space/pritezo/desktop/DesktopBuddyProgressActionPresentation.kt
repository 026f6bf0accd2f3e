/*
 * Holds the label text and vector icon shown for one progress action.
 */
package space.pritezo.desktop

import androidx.compose.ui.graphics.vector.ImageVector

internal data class DesktopBuddyProgressActionPresentation(
    val label: String,
    val icon: ImageVector,
)
