/*
 * Groups ambient target floats, where needsYou and result default to zero.
 */
package space.pritezo.desktop

internal data class DesktopAmbientTargets(
    val intensity: Float,
    val warmth: Float,
    val teal: Float,
    val needsYou: Float = 0f,
    val result: Float = 0f,
    val motion: Float,
)
