package space.pritezo.desktop

import androidx.compose.runtime.Composable
import space.pritezo.app.data.PendingInteractionModel
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.MessageFeedbackVerdict
import space.pritezo.app.ui.state.QuickCheckSubmissionState

/**
 * State handed to every entry. Markdown states are keyed by the message's text, and submissions
 * and exact-value inputs by interaction id.
 */
internal data class DesktopConversationListContent(
    val conversation: ConversationModel?,
    val historyTemporarilyUnavailable: Boolean,
    val pendingInteractionSubmissions: Map<String, QuickCheckSubmissionState>,
    val exactValueInputs: Map<String, String>,
    val threadMediaContentLoader: ThreadMediaContentLoader,
    val threadMediaContentStreamLoader: ThreadMediaContentStreamLoader,
    val threadMediaCache: DesktopThreadMediaCache,
    val markdownStates: Map<String, com.mikepenz.markdown.model.State>
)

/**
 * Callbacks shared by all entries. Buddy messages don't use onRequestFeedback from here; they use
 * the parameter on DesktopConversationEntry.
 */
internal data class DesktopConversationListActions(
    val onAnswerPendingInteraction: (PendingInteractionModel, InteractionResponsePayload) -> Unit,
    val onExactValueChange: (String, String) -> Unit,
    val onSubmitExactValue: (PendingInteractionModel) -> Unit,
    val onConnectInteraction: (PendingInteractionModel) -> Unit,
    val onSignInToMcpServer: (String) -> Unit,
    val onRequestFeedback: (String, MessageFeedbackVerdict) -> Unit,
    val onConversationNoticeAction: (String) -> Unit,
    val onOpenLiveHandoff: (LiveHandoffModel) -> Unit,
    val onOpenWebLink: (String) -> Unit,
    val onPreviewSavedItem: (String) -> Unit
)

/**
 * Renders a single conversation entry. showTimeLabel is passed only to messages from you and from
 * the buddy.
 */
@Composable
internal fun DesktopConversationEntry(
    entry: ChatEntry,
    showTimeLabel: Boolean,
    content: DesktopConversationListContent,
    actions: DesktopConversationListActions,
    onExpandImage: (DesktopExpandedThreadImage) -> Unit,
    activeVideo: DesktopThreadVideoIdentity?,
    onPlayVideo: (DesktopThreadVideoIdentity) -> Unit,
    onCloseVideo: (DesktopThreadVideoIdentity) -> Unit,
    onRequestFeedback: (String, MessageFeedbackVerdict) -> Unit
) {
    // Buddy markdown is looked up by message text, so messages with identical text share one
    // state, and text with no entry gets null. Interaction cards get a submission state for every
    // interaction; if interaction ids repeat, the last one wins.
    when (entry) {
        is ChatEntry.DayMarker -> DesktopDayMarker(entry.label)
        is ChatEntry.FromYou -> DesktopFromYouMessage(
            entry,
            showTimeLabel,
            content.threadMediaContentLoader,
            content.threadMediaContentStreamLoader,
            content.threadMediaCache,
            onExpandImage,
            activeVideo,
            onPlayVideo,
            onCloseVideo
        )
        is ChatEntry.FromBuddy -> DesktopBuddyMessage(
            entry,
            content.markdownStates[entry.text],
            showTimeLabel,
            onRequestFeedback,
            content.threadMediaContentLoader,
            content.threadMediaContentStreamLoader,
            content.threadMediaCache,
            onExpandImage,
            activeVideo,
            onPlayVideo,
            onCloseVideo,
            actions.onPreviewSavedItem,
            loadsLinkPreviewsOnArrival(entry, content.conversation),
            actions.onOpenWebLink
        )
        is ChatEntry.BuddyWorkTrace -> DesktopBuddyProgress(entry.ticker)
        is ChatEntry.PendingInteractionCard -> DesktopPendingInteractionCard(
            entry.interactions,
            entry.primaryInteractionId,
            content.exactValueInputs,
            // Interactions without a recorded submission start from an empty state.
            entry.interactions.associate { interaction ->
                interaction.interactionId to (content.pendingInteractionSubmissions[interaction.interactionId]
                    ?: QuickCheckSubmissionState(interaction.interactionId))
            },
            actions.onAnswerPendingInteraction,
            actions.onExactValueChange,
            actions.onSubmitExactValue,
            actions.onConnectInteraction,
            actions.onSignInToMcpServer,
            actions.onOpenLiveHandoff
        )
        is ChatEntry.SystemNotice -> DesktopSystemNotice(entry, actions.onConversationNoticeAction)
    }
}
