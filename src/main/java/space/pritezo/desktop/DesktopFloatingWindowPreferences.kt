/*
 * Holds a floating window's size and optional position in dp; serialization falls back to these
 * defaults when fields are missing.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
internal data class DesktopFloatingWindowPreferences(
    val widthDp: Float = DESKTOP_DEFAULT_WINDOW_WIDTH_DP,
    val heightDp: Float = DESKTOP_DEFAULT_WINDOW_HEIGHT_DP,
    val xDp: Float? = null,
    val yDp: Float? = null,
)
