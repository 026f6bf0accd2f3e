/*
 * Serializable saved reading position: either the newest content, or a specific message plus an
 * offset.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
sealed interface DesktopReadingPosition {
    @Serializable
    data object Latest : DesktopReadingPosition

    /**
     * workTrace defaults to false, so encoded data without that field still decodes.
     */
    @Serializable
    data class Message(
        val messageId: String,
        val offset: Int,
        val workTrace: Boolean = false,
    ) : DesktopReadingPosition
}
