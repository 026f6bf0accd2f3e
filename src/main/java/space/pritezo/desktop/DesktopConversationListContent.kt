/*
 * Groups everything the desktop conversation list needs to render into one immutable value: the
 * entries, the history state, the media loaders and cache, string-keyed quick-check inputs and
 * pending submissions, and whether the first load has finished. Callers replace the whole value
 * rather than mutating it.
 */
package space.pritezo.desktop

import com.mikepenz.markdown.model.State
import space.pritezo.app.data.ConversationHistoryState
import space.pritezo.app.ui.media.ThreadMediaContentLoader
import space.pritezo.app.ui.media.ThreadMediaContentStreamLoader
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.state.QuickCheckExactValueInputState
import space.pritezo.app.ui.state.QuickCheckSubmissionState

internal data class DesktopConversationListContent(
    val conversation: List<ChatEntry>,
    val conversationHistory: ConversationHistoryState,
    val threadMediaContentLoader: ThreadMediaContentLoader,
    val threadMediaContentStreamLoader: ThreadMediaContentStreamLoader,
    val threadMediaCache: DesktopThreadMediaCache,
    val exactValueInputs: Map<String, QuickCheckExactValueInputState>,
    val pendingInteractionSubmissions: Map<String, QuickCheckSubmissionState>,
    val initialConversationLoadComplete: Boolean,
    val markdownStates: Map<String, State> = emptyMap(),
    val readingPosition: DesktopReadingPosition = DesktopReadingPosition.Latest,
)
