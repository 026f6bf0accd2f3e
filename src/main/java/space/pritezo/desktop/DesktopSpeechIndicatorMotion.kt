/*
 * Immutable pair of phase and pulse floats carried as one value.
 */
package space.pritezo.desktop

internal data class DesktopSpeechIndicatorMotion(
    val phase: Float,
    val pulse: Float
)
