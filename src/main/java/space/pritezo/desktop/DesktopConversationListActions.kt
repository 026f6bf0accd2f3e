/*
 * Groups the callback functions for a desktop conversation list into one value, so they can be
 * passed around together.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.model.SystemNoticeActionKind

/**
 * Only onReadingPositionChange has a default, which does nothing, so a caller must supply every
 * other callback when constructing this class.
 */
data class DesktopConversationListActions(
    val onReadingPositionChange: (DesktopReadingPosition) -> Unit = {},
    val onLoadEarlier: () -> Unit,
    val onAnswerPendingInteraction: (DesktopPendingInteractionAnswer) -> Unit,
    val onConversationNoticeAction: (String, SystemNoticeActionKind) -> Unit,
    val onExactValueChange: (DesktopPendingExactValueChange) -> Unit,
    val onSubmitExactValue: (String) -> Unit,
    val onConnectInteraction: (DesktopPendingConnectionRequest) -> Unit,
    val onSignInToMcpServer: (String) -> Unit,
    val onOpenLiveHandoff: (String) -> Unit,
    val onPreviewSavedItem: (SavedItem) -> Unit,
    val onOpenWebLink: (String) -> Unit,
    val onInitialConversationRendered: () -> Unit,
)
