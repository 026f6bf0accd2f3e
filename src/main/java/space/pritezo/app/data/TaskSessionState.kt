/*
 * Exposes session state for observers. Four StateFlows always hold a current value. Visual
 * attachment upload records come as a plain Flow, which holds no current value.
 */
package space.pritezo.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface TaskSessionState {
    val sessionState: StateFlow<AgentSessionScreenState>
    val sessionSwitcherState: StateFlow<SessionSwitcherState>
    val liveContinuityStatuses: StateFlow<Map<String, LiveSessionContinuityStatus>>
    val conversationHistoryState: StateFlow<ConversationHistoryState>
    val visualAttachmentUploadEvents: Flow<VisualAttachmentUploadRecord>
}
