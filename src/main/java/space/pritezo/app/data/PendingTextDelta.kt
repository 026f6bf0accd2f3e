/*
 * Merges consecutive text deltas into one: seed it with the first delta, call canAppend before
 * each append, then toAction emits the combined delta.
 */
package space.pritezo.app.data

internal class PendingTextDelta(action: LiveAgentProtocolAction.StreamTextDelta) {
    private val requestId = action.requestId
    private var messageId = action.messageId
    private val replay = action.replay
    private val text = StringBuilder(action.delta)

    /**
     * A null message id on either side counts as a match, so deltas without an id merge with ones
     * that have an id.
     */
    fun canAppend(action: LiveAgentProtocolAction.StreamTextDelta) =
        requestId == action.requestId &&
            replay == action.replay &&
            (messageId == null || action.messageId == null || messageId == action.messageId)

    fun append(action: LiveAgentProtocolAction.StreamTextDelta) {
        // Keeps the first non-null message id seen.
        messageId = messageId ?: action.messageId
        text.append(action.delta)
    }

    fun toAction() = LiveAgentProtocolAction.StreamTextDelta(
        requestId = requestId,
        messageId = messageId,
        delta = text.toString(),
        replay = replay
    )
}
