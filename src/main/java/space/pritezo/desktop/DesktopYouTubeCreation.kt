/*
 * Immutable record pairing a generation with its host canvas and native window.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer
import java.awt.Canvas

internal data class DesktopYouTubeCreation(
    val generation: Long,
    val canvas: Canvas,
    val window: Pointer,
)
