/*
 * Holds the four colours DesktopAmbientBrush sends to its shader.
 */
package space.pritezo.desktop

import androidx.compose.ui.graphics.Color

internal data class DesktopAmbientPalette(
    val ground: Color,
    val deep: Color,
    val warm: Color,
    val cool: Color,
)
