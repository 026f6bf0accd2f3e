package space.pritezo.desktop

import androidx.compose.ui.unit.Dp

/**
 * The computed transform for one source card, as a single value.
 */
data class SourceCardPose(
    val x: Dp,
    val y: Dp,
    val scale: Float,
    val tiltX: Float,
    val tiltY: Float,
    val turn: Float,
    val alpha: Float,
    val blurDp: Float,
    val layer: Float,
    val inFront: Boolean = false,
)
