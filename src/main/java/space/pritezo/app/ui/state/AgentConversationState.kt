package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.ConversationHistoryState
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel
import space.pritezo.app.data.SessionSwitcherState

/**
 * Represents an interface of core conversation state including the conversation and
 * its active selection.
 */
interface AgentConversationState {
    /**
     * The conversation-ready presentation.
     */
    val conversation: StateFlow<ConversationPresentation>

    /** Whether the initial conversation load has completed. */
    val initialConversationLoadComplete: StateFlow<Boolean>

    /** Conversation history state. */
    val conversationHistory: StateFlow<ConversationHistoryState>

    /** Session switcher state. */
    val sessionSwitcher: StateFlow<SessionSwitcherState>

    /**
     * Whether the current response can be stopped.
     */
    val canStopCurrentResponse: StateFlow<Boolean>

    /** Live handoff state. */
    val liveHandoff: StateFlow<LiveHandoffViewState>

    /** Typed inputs for check-ins. */
    val exactValueInputs: StateFlow<Map<String, QuickCheckExactValueInputState>>

    /** Submission state for check-ins. */
    val checkInSubmissions: StateFlow<Map<String, QuickCheckSubmissionState>>

    /** The model's working todo snapshot. */
    val workingTodo: StateFlow<ModelWorkingTodoSnapshotModel?>
}
