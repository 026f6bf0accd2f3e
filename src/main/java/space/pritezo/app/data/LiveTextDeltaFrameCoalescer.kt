/*
 * Holds consecutive text-delta actions as one pending delta and publishes it on the next
 * presentation frame. It publishes at once when a non-delta action or a non-appendable delta
 * arrives, so published order matches arrival order. A generation counter is bumped whenever the
 * pending delta is taken or discarded, which turns frame callbacks scheduled earlier into no-ops.
 */
package space.pritezo.app.data

internal class LiveTextDeltaFrameCoalescer(
    private val schedulePresentationFrame: (() -> Unit) -> Unit,
    private val publishActions: (List<LiveAgentProtocolAction>) -> Unit,
) {
    private var pending: PendingTextDelta? = null
    private var scheduledGeneration: Long = 0

    fun accept(action: LiveAgentProtocolAction) {
        if (action is LiveAgentProtocolAction.StreamTextDelta) {
            acceptDelta(action)
        } else {
            publishBoundary(action)
        }
    }

    fun flush() {
        val delta = takePendingAction() ?: return
        publishActions(listOf(delta))
    }

    /**
     * Drops the pending delta without publishing it and invalidates any scheduled frame flush.
     */
    fun discard() {
        pending = null
        scheduledGeneration += 1
    }

    private fun acceptDelta(action: LiveAgentProtocolAction.StreamTextDelta) {
        val current = pending
        when {
            current == null -> {
                pending = PendingTextDelta(action)
                scheduleFlush()
            }
            current.canAppend(action) -> current.append(action)
            else -> {
                // A delta that cannot be appended is published together with the previous one
                // rather than held, so no frame is scheduled for it.
                val previous = takePendingAction()
                publishActions(listOfNotNull(previous, action))
            }
        }
    }

    private fun publishBoundary(action: LiveAgentProtocolAction) {
        val previous = takePendingAction()
        publishActions(listOfNotNull(previous, action))
    }

    private fun scheduleFlush() {
        scheduledGeneration += 1
        val generation = scheduledGeneration
        schedulePresentationFrame {
            // A callback whose generation is stale does nothing, because its delta was already
            // published or discarded.
            if (scheduledGeneration == generation) flush()
        }
    }

    private fun takePendingAction(): LiveAgentProtocolAction.StreamTextDelta? {
        val current = pending ?: return null
        pending = null
        scheduledGeneration += 1
        return current.toAction()
    }
}
