package space.pritezo.app.data

/**
 * Sealed, so every exhaustive when over these actions stops compiling when a new subtype is added,
 * until that handler covers it.
 */
internal sealed interface LiveAgentProtocolAction {
    data class StateRevisionChanged(val revision: Long?) : LiveAgentProtocolAction
    data class RecoveryChanged(val recovering: Boolean) : LiveAgentProtocolAction
    /**
     * requestId may be null here and in the neighbouring stream actions, unlike the step and text
     * actions below, so handlers must cope with a missing id.
     */
    data class StreamResuming(val requestId: String?) : LiveAgentProtocolAction
    data object StreamUnavailable : LiveAgentProtocolAction
    data class StreamReplayCaughtUp(val requestId: String?) : LiveAgentProtocolAction
    data class StreamTurnCompleted(val requestId: String?) : LiveAgentProtocolAction
    data class StreamProgress(val requestId: String?) : LiveAgentProtocolAction

    data class StreamStepStarted(
        val requestId: String,
        val replay: Boolean,
    ) : LiveAgentProtocolAction

    data class StreamTextStarted(
        val requestId: String,
        val messageId: String?,
        val replay: Boolean,
        val resetsReplay: Boolean = false,
    ) : LiveAgentProtocolAction

    data class StreamTextDelta(
        val requestId: String,
        val messageId: String?,
        val delta: String,
        val replay: Boolean,
    ) : LiveAgentProtocolAction

    data class StreamTextFinished(
        val requestId: String,
        val messageId: String?,
        val replay: Boolean,
    ) : LiveAgentProtocolAction

    data class StreamStepCalledTool(
        val requestId: String,
        val replay: Boolean,
        val personMessage: PersonMessageDraft? = null,
    ) : LiveAgentProtocolAction

    data class StreamPersonMessageSent(
        val requestId: String,
        val toolCallId: String,
        val replay: Boolean,
    ) : LiveAgentProtocolAction

    data class StreamStepFinished(
        val requestId: String,
        val replay: Boolean,
    ) : LiveAgentProtocolAction

    data object SnapshotInvalidated : LiveAgentProtocolAction
    /**
     * frameType may be null, so a frame with no type can still be reported.
     */
    data class UnrecognizedFrame(val frameType: String?) : LiveAgentProtocolAction
}
