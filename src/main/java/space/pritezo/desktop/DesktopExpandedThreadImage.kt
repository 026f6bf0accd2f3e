/*
 * Holds an image attachment's preview bytes, with an optional full-size version that is loaded
 * lazily.
 */
package space.pritezo.desktop

data class DesktopExpandedThreadImage(
    val attachmentId: String,
    val title: String,
    val bytes: ByteArray,
    val cacheKey: String,
    val fullSize: DesktopExpandedThreadImageFullSize? = null
)
