/*
 * Holds serializable per-conversation state (draft text, reading position and optional preview),
 * with defaults for every field.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
data class DesktopConversationWorkspace(
    val draft: String = "",
    val position: DesktopReadingPosition = DesktopReadingPosition.Latest,
    val preview: DesktopPreviewReference? = null,
)
