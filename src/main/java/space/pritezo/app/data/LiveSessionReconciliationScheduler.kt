/*
 * Runs every reconciliation on one coroutine, launched at construction, which reads requests from
 * a channel and calls the supplied reconcile callback for one session at a time. Before each
 * callback it drains all queued requests into an insertion-ordered map keyed by session id, so
 * repeated requests for a session collapse into one. Sessions are served in first-arrival order. A
 * failed callback is ignored, while cancellation stops the loop.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class LiveSessionReconciliationScheduler(
    scope: CoroutineScope,
    requestBufferCapacity: Int = Channel.BUFFERED,
    private val reconcile: suspend (LiveSessionReconciliationRequest) -> Unit,
) {
    private val requests = Channel<LiveSessionReconciliationRequest>(requestBufferCapacity)

    init {
        scope.launch { processRequests() }
    }

    /**
     * send suspends while the buffer is full, so callers wait for the processor instead of
     * dropping requests.
     */
    suspend fun request(sessionId: String, revision: Long?) {
        requests.send(LiveSessionReconciliationRequest(sessionId = sessionId, revision = revision))
    }

    private suspend fun processRequests() {
        val pending = linkedMapOf<String, LiveSessionReconciliationRequest>()
        for (firstRequest in requests) {
            merge(pending, firstRequest)
            drainQueuedRequests(pending)
            while (pending.isNotEmpty()) {
                // Re-assigning an existing key keeps its place in the linked map, so the session
                // that was queued earliest is always taken first.
                val sessionId = pending.keys.first()
                val request = requireNotNull(pending.remove(sessionId))
                try {
                    reconcile(request)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the processing coroutine ends with its scope
                    // instead of being swallowed below.
                    throw error
                } catch (error: Exception) {
                    // Keep processing later requests after a failed reconciliation.
                }
                // Requests that arrived during the callback are merged before the next session is
                // picked, so they fold into entries that are already pending.
                drainQueuedRequests(pending)
            }
        }
    }

    private fun drainQueuedRequests(pending: MutableMap<String, LiveSessionReconciliationRequest>) {
        do {
            val request = requests.tryReceive().getOrNull() ?: break
            merge(pending, request)
        } while (true)
    }

    private fun merge(
        pending: MutableMap<String, LiveSessionReconciliationRequest>,
        request: LiveSessionReconciliationRequest,
    ) {
        val current = pending[request.sessionId]
        if (current == null) {
            pending[request.sessionId] = request
            return
        }
        // A request without a revision makes the merged request revision-less.
        val currentRevision = current.revision
        val requestRevision = request.revision
        // Example: revisions 5 and 7 merge to 7, while 5 and null merge to null.
        val revision = if (currentRevision != null && requestRevision != null) {
            maxOf(currentRevision, requestRevision)
        } else {
            null
        }
        pending[request.sessionId] = request.copy(revision = revision)
    }
}
