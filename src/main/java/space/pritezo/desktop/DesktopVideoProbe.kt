/*
 * Immutable record of a video's duration in milliseconds, frame size and frame rate.
 */
package space.pritezo.desktop

data class DesktopVideoProbe(
    val durationMillis: Long,
    val width: Int,
    val height: Int,
    val framesPerSecond: Double,
)
