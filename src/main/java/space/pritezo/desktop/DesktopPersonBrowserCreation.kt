/*
 * Bundles one requested browser creation: its lifecycle generation, target URL, profile name and
 * parent window.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer

internal data class DesktopPersonBrowserCreation(
    val generation: Long,
    val url: String,
    val profileName: String,
    val window: Pointer,
)
