/*
 * Holds a link preview's optional text fields and an already loaded image bitmap.
 */
package space.pritezo.desktop

import androidx.compose.ui.graphics.ImageBitmap

internal data class DesktopLinkPreview(
    val title: String?,
    val description: String?,
    val siteName: String?,
    val image: ImageBitmap?,
)
