package space.pritezo.desktop

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Colors for one mote field: the ground panel plus a heat ramp for the motes.
 */
internal class MoteFieldPalette(
    /** Panel fill, behind the motes. */
    val ground: Brush,
    /** Mote colors across heat. */
    val heatRamp: Array<Color>,
    /** Blend mode for the emissive passes. */
    val blendMode: BlendMode,
    val bloomAlpha: Float,
    val haloAlpha: Float,
    val coreAlpha: Float,
    val trailAlpha: Float,
)
