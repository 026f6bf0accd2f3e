/*
 * Holds whether gate animations run, plus the brand and panel opacity values.
 */
package space.pritezo.desktop

internal data class DesktopAuthGateMotion(
    val animationsEnabled: Boolean,
    val brandAlpha: Float,
    val panelAlpha: Float,
)
