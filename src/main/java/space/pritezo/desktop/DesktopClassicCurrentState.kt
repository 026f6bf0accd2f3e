/*
 * Snapshot of the animation flag and the animated float values that
 * DesktopClassicCurrentAnimation.rememberState returns on each composition.
 */
package space.pritezo.desktop

internal data class DesktopClassicCurrentState(
    val animationsEnabled: Boolean,
    val phase: Float,
    val intensity: Float,
    val warmth: Float,
    val teal: Float,
    val needsYou: Float,
    val result: Float,
    val motion: Float,
    val attachmentFocus: Float,
)
