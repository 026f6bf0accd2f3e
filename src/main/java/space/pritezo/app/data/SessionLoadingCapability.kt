/*
 * Loads the selected session's screen state and presents it only while its load is still the
 * newest one. The public entry starts a new load generation. The internal loadState resolves the
 * target session and checks that generation before and after the suspending fetch of the retained
 * canonical window. It drops fetched snapshots older than the one already loaded, and otherwise
 * merges history and presents it. Snapshot reads and retry queueing share the same mutable state
 * and queue.
 */
package space.pritezo.app.data

abstract class SessionLoadingCapability(
    dependencies: SessionRepositoryDependencies,
) : SessionProjectionCapability(dependencies) {
    override suspend fun loadState(sessionId: String?): AgentSessionScreenState {
        // Starts a new load generation, so any load still running under an older generation
        // returns the state as it is then instead of presenting its result.
        val loadGeneration = beginSessionLoad()
        return loadState(
            sessionId = sessionId,
            loadGeneration = loadGeneration,
        )
    }

    override suspend fun resolveTarget(sessionId: String?): String = contextResolver.resolve(sessionId)

    protected suspend fun loadState(
        sessionId: String?,
        loadGeneration: Long,
        personSelected: Boolean = false,
    ): AgentSessionScreenState {
        val targetSessionId = contextResolver.resolve(sessionId)
        val currentState = mutableState.value
        // If this generation is already stale before fetching, nothing is fetched and the state
        // read just above is returned unchanged.
        return if (isCurrentSessionLoad(loadGeneration, targetSessionId)) {
            val projection =
                loadRetainedCanonicalWindow(
                    sessionId = targetSessionId,
                    personSelected = personSelected,
                )
            // A newer load started meanwhile; hand back the state as it is now, which that load
            // may have presented, so no caller writes an older state over it.
            if (!isCurrentSessionLoad(loadGeneration, targetSessionId)) {
                mutableState.value
            } else {
                val previous = loadedSessionContexts.peek(targetSessionId)
                // A fetched snapshot with a lower revision than the context already loaded for
                // this session is discarded; equal revisions pass, so previous 7 with fetched 7 is
                // presented but fetched 6 is not.
                if (
                    previous != null &&
                    projection.snapshot.revision < previous.snapshot.revision
                ) {
                    mutableState.value
                } else {
                    val retained =
                        retainLoadedHistory(
                            previous = previous,
                            canonical = projection,
                        )
                    // A LinkedHashSet keeps the snapshot's message order and collapses duplicate
                    // ids; only the freshly fetched messages are counted, not the retained
                    // history.
                    val destination = projection.snapshot.messages.mapTo(linkedSetOf()) { message -> message.messageId }
                    presentLoadedSessionContext(
                        sessionId = targetSessionId,
                        context = retained,
                        canonicalMessageIds = destination,
                    )
                }
            }
        } else {
            currentState
        }
    }

    protected suspend fun loadSession(): AgentSessionScreenState = loadState(sessionId = null)

    override suspend fun selectedSessionId(sessionId: String?): String = resolveTarget(sessionId)

    protected fun currentSessionId(): String? = contextResolver.currentSessionId()

    /**
     * Only Loaded and Empty states carry a snapshot; every other state yields null.
     */
    override fun currentSnapshot(): SessionSnapshot? =
        when (val state = mutableState.value) {
            is AgentSessionScreenState.Loaded -> state.snapshot
            is AgentSessionScreenState.Empty -> state.snapshot
            else -> null
        }

    /**
     * Queues the item before notifying the callback and returns the same instance it was given.
     */
    protected fun enqueueSafeRetry(item: SafeRetryItem): SafeRetryItem {
        retryQueue.enqueue(item)
        onSafeRetryQueued(item)
        return item
    }
}
