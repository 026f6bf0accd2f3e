/*
 * Groups five Compose colors (canvas, surface, raised, rule and outline) as one immutable value.
 */
package space.pritezo.desktop

import androidx.compose.ui.graphics.Color

internal data class ThreadAppearanceGround(
    val canvas: Color,
    val surface: Color,
    val raised: Color,
    val rule: Color,
    val outline: Color,
)
