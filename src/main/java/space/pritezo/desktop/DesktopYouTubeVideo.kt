/*
 * Holds one video identifier as an immutable value with structural equality.
 */
package space.pritezo.desktop

internal data class DesktopYouTubeVideo(
    val videoId: String,
)
