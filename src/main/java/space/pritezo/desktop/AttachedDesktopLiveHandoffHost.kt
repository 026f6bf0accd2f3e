/*
 * Immutable record of an AWT canvas used as a handoff host, with its view identity, native window
 * handle and size.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer
import java.awt.Canvas

internal data class AttachedDesktopLiveHandoffHost(
    val canvas: Canvas,
    val viewIdentity: String,
    val windowHandle: Pointer,
    val width: Int,
    val height: Int
)
