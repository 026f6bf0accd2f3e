/*
 * Supplies the desktop brand images as Compose pieces. Most come from the generated Res drawables
 * as painters, and the composables place them with fixed scaling. The flow mark is the exception:
 * it is a plain classpath PNG, read and decoded by Skia once, then shared as one ImageBitmap by
 * every VxbeFlowMark.
 */
package space.pritezo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import org.jetbrains.compose.resources.painterResource
import space.pritezo.desktop.brand.Res
import space.pritezo.desktop.brand.vxbe_app_icon_copper
import space.pritezo.desktop.brand.vxbe_conversation_mountain_background
import space.pritezo.desktop.brand.vxbe_wordmark

/**
 * Width divided by height of the wordmark. Through aspectRatio the tinted vector keeps its shape
 * whatever size the caller gives; for example, 46 dp high gives about 212 dp wide.
 */
private const val VXBE_WORDMARK_ASPECT_RATIO = 4.605263f
/**
 * The browser callback page embeds the same PNG as base64. Both files read it through the context
 * class loader rather than through Res.
 */
internal const val CANONICAL_TRANSPARENT_VXBE_FLOW_MARK_RESOURCE =
    "vxbe-flow-mark-copper-transparent.png"

@Composable
fun desktopApplicationIconPainter(): Painter = painterResource(Res.drawable.vxbe_app_icon_copper)

@Composable
fun desktopConversationBackgroundPainter(): Painter =
    painterResource(Res.drawable.vxbe_conversation_mountain_background)

/** The transparent copper flow mark, decoded from a classpath resource. */
@Composable
fun VxbeFlowMark(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // Fit scales the bitmap to lie wholly inside the bounds, without cropping.
    Image(
        bitmap = canonicalTransparentVxbeFlowMark,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

/** The vector wordmark, tinted with [tint]. */
@Composable
fun VxbeWordmark(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) {
    // ColorFilter.tint keeps only the vector's shape and paints it in tint, so by default the
    // wordmark follows the theme's onSurface colour.
    Image(
        painter = painterResource(Res.drawable.vxbe_wordmark),
        contentDescription = contentDescription,
        modifier = modifier.aspectRatio(VXBE_WORDMARK_ASPECT_RATIO),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(tint),
    )
}

/**
 * Decoded on first access and kept for the life of the process. If the resource is absent,
 * requireNotNull throws IllegalArgumentException with the message below during that first
 * composition. use closes the stream after reading.
 */
private val canonicalTransparentVxbeFlowMark: ImageBitmap by lazy {
    val bytes =
        requireNotNull(
            Thread.currentThread()
                .contextClassLoader
                .getResourceAsStream(CANONICAL_TRANSPARENT_VXBE_FLOW_MARK_RESOURCE),
        ) {
            "Missing generated canonical VXBE transparent flow-mark resource."
        }.use { it.readBytes() }
    org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
}

@Composable
fun BuddyConversationBackground(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // Crop fills the whole bounds and cuts off what overflows, unlike the Fit used for the marks.
    Image(
        painter = desktopConversationBackgroundPainter(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
