package space.pritezo.desktop

import space.pritezo.app.data.BuddyThreadSummary
import space.pritezo.app.data.EditableArtifactSummaryModel
import space.pritezo.app.ui.appearance.ThreadAppearance

/**
 * As a data class, states with equal fields compare equal, list contents
 * included.
 */
internal data class DesktopConversationRoomState(
    val buddyName: String,
    val personName: String?,
    val thread: BuddyThreadSummary?,
    val firstEverConversation: Boolean,
    val threadAppearance: ThreadAppearance,
    val liveStatus: DesktopLiveStatus,
    val darkTheme: Boolean,
    val sessionEditableArtifacts: List<EditableArtifactSummaryModel>,
    val editableArtifactUploadNotice: String?,
)
