package space.pritezo.desktop

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to these defaults; a null position means none was saved.
 */
@Serializable
internal data class DesktopFloatingWindowPreferences(
    val widthDp: Float = 1320f,
    val heightDp: Float = 820f,
    val xDp: Float? = null,
    val yDp: Float? = null,
)
