/*
 * Holds a link preview's optional text fields, with the image given as a URL string.
 */
package space.pritezo.desktop

internal data class DesktopLinkPreviewTags(
    val title: String?,
    val description: String?,
    val siteName: String?,
    val imageUrl: String?,
)
