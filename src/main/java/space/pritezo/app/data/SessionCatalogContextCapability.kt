/*
 * Adds session catalog reads, session creation and session selection on top of the live-context
 * capability, publishing results to the screen state (mutableState) and the switcher state
 * (mutableSessionSwitcher). Each session load takes a generation from beginSessionLoad and writes
 * its result only while isCurrentSessionLoad still matches, so an older load never overwrites a
 * newer one. sessionCatalogReadConfirmed is cleared whenever the catalog is about to change and
 * set again only after the switcher holds confirmed data. Creation is serialized by
 * sessionCreationMutex, and selectionReadJob lets a newer selection or a created session cancel
 * the pending selection read.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

open class SessionCatalogContextCapability(
    dependencies: SessionRepositoryDependencies,
) : SessionLiveContextCapability(dependencies) {
    /**
     * Job of the coroutineScope opened by the latest selectSession call, or null when no selection
     * read is pending.
     */
    private var selectionReadJob: Job? = null

    public override suspend fun refreshSession() {
        val loadGeneration = beginSessionLoad()
        // An already loaded screen stays visible during the refresh instead of falling back to
        // Loading.
        if (mutableState.value !is AgentSessionScreenState.Loaded) {
            mutableState.value = AgentSessionScreenState.Loading
        }
        try {
            val target = loadState(sessionId = null, loadGeneration)
            if (isCurrentSessionLoad(loadGeneration)) {
                mutableState.value = target
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // A failure from a superseded load is dropped so it cannot replace the newer load's
            // state.
            if (isCurrentSessionLoad(loadGeneration)) {
                mutableState.value = cause.toAgentSessionScreenState(errorMapper)
            }
        }
    }

    suspend fun refreshSessionCatalog(
        restoreSelectedConversation: (suspend (accountId: String) -> String?)? = null,
    ) {
        val previous = mutableSessionSwitcher.value
        // Stays false until the new catalog has been written, including when the read fails.
        sessionCatalogReadConfirmed = false
        mutableSessionSwitcher.value = previous.copy(loading = true, message = null)
        try {
            val sessions = withContext(sessionReadDispatcher) {
                api.listAgentSessions().sessions.map { session -> session.toDomain() }
            }
            // Runs before the pruning below, so it may bind the account even if the rest of the
            // refresh later fails.
            val restoredSessionId = restoreCatalogSelection(sessions, restoreSelectedConversation)
            // The keys and message ids below are copied with toList first, so the loops never
            // iterate a collection that invalidation may change.
            val catalogSessionIds = sessions.mapTo(LinkedHashSet()) { session -> session.sessionId }
            // Receipts of sessions that are no longer in the catalog are invalidated.
            acceptedMessageReceiptsBySession.keys
                .filterNot { removedSessionId -> removedSessionId in catalogSessionIds }
                .toList()
                .forEach { removedSessionId ->
                    acceptedMessageReceiptsBySession[removedSessionId]?.keys?.toList()?.forEach { messageId ->
                        invalidateAcceptedMessageReceipt(removedSessionId, messageId)
                    }
                }
            loadedSessionContexts.retainSessions(catalogSessionIds)
            liveSessionContinuity.retainSessions(catalogSessionIds)
            // Selection falls through four candidates: the restored id (only if it belongs to
            // currentAccountId), the previous selection, the current snapshot's session, then the
            // first session. For example, if the restored id is missing but the previous selection
            // "b" is still listed, "b" is kept. An empty catalog yields null.
            val selected = restoredSessionId
                ?.takeIf { candidate ->
                    sessions.any { session -> session.sessionId == candidate && session.accountId == currentAccountId }
                }
                ?: previous.selectedSessionId?.takeIf { candidate ->
                    sessions.any { session -> session.sessionId == candidate }
                }
                ?: currentSnapshot()?.session?.takeIf { currentSession ->
                    sessions.any { candidate -> candidate.sessionId == currentSession.sessionId }
                }?.sessionId
                ?: sessions.firstOrNull()?.sessionId
            mutableSessionSwitcher.value = SessionSwitcherState(
                sessions.map { session -> BuddyThreadSummary(session, session.revision) },
                selected,
            )
            sessionCatalogReadConfirmed = true
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // On failure the previous threads and selection are kept and only the error message is
            // added.
            mutableSessionSwitcher.value = previous.copy(
                loading = false,
                message = sessionCatalogErrorMessage(cause.toApiError(errorMapper)),
            )
        }
    }

    private suspend fun restoreCatalogSelection(
        sessions: List<AgentSessionModel>,
        restoreSelectedConversation: (suspend (accountId: String) -> String?)?,
    ): String? {
        if (restoreSelectedConversation == null) return null
        // The owning account comes from the first session, else currentAccountId. An empty catalog
        // with no known account skips restoring.
        val accountId = sessions.firstOrNull()?.accountId ?: currentAccountId ?: return null
        // The IllegalArgumentException from require is caught in refreshSessionCatalog and shown
        // as a catalog error message.
        require(sessions.all { session -> session.accountId == accountId }) { "session_catalog_account_owner_mismatch" }
        bindAccount(accountId)
        return restoreSelectedConversation(accountId)
    }

    /**
     * Waits for any running creation, then reuses a known session id and creates one only when
     * none resolves, without loading it.
     */
    override suspend fun createFirstSession(): String = sessionCreationMutex.withLock {
        contextResolver.resolveKnown() ?: createSessionAndPresent(loadCreatedSession = false)
    }

    suspend fun createSession() {
        // A creation already in progress makes this call return at once, so repeated taps start no
        // second request.
        if (!sessionCreationMutex.tryLock()) return

        try {
            createSessionAndPresent(loadCreatedSession = true)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The switcher and screen state were already updated by createSessionAndPresent, so
            // the failure is swallowed here.
            Unit
        } finally {
            // Reached only after tryLock succeeded, so the mutex is always owned here.
            sessionCreationMutex.unlock()
        }
    }

    private suspend fun createSessionAndPresent(loadCreatedSession: Boolean): String {
        val previous = mutableSessionSwitcher.value
        var optimisticThread: BuddyThreadSummary? = null
        sessionCatalogReadConfirmed = false
        mutableSessionSwitcher.value = previous.copy(loading = true, message = null)
        try {
            val created = api.createAgentSession(null).session.toDomain()
            // A pending selection read is cancelled so it cannot replace the newly created session
            // on screen.
            if (loadCreatedSession) selectionReadJob?.cancel()
            val optimistic = BuddyThreadSummary(created)
            optimisticThread = optimistic
            // The new thread goes first, and any existing entry with the same id is removed to
            // avoid duplicates.
            mutableSessionSwitcher.value = previous.copy(
                threads = listOf(optimistic) + previous.threads.filterNot { thread -> thread.session.sessionId == created.sessionId },
                selectedSessionId = created.sessionId,
                loading = true,
                message = null,
            )
            sessionCatalogReadConfirmed = true
            if (loadCreatedSession) {
                val loadGeneration = beginSessionLoad()
                mutableState.value = AgentSessionScreenState.Loading
                val target = loadState(created.sessionId, loadGeneration)
                // Both the generation and the created id must still match before the result is
                // shown.
                if (isCurrentSessionLoad(loadGeneration, created.sessionId)) {
                    mutableState.value = target
                }
            }
            return created.sessionId
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // optimisticThread is still null when createAgentSession itself failed, and set when
            // the failure came from loading the new session.
            applySessionCreationFailure(optimisticThread, previous, cause)
            throw cause
        } finally {
            // Also clears the loading flag left by the optimistic update when the created session
            // is not loaded here.
            if (mutableSessionSwitcher.value.loading) {
                mutableSessionSwitcher.value = mutableSessionSwitcher.value.copy(loading = false)
            }
        }
    }

    protected fun applySessionCreationFailure(
        createdThread: BuddyThreadSummary?,
        previous: SessionSwitcherState,
        error: Exception,
    ) {
        // If creation never succeeded, the pre-creation switcher is restored. Otherwise the
        // optimistic thread stays listed and the screen shows the load error.
        val fallback = if (createdThread == null) previous else mutableSessionSwitcher.value
        if (createdThread != null) {
            mutableState.value = error.toAgentSessionScreenState(errorMapper)
        }
        mutableSessionSwitcher.value = fallback.copy(
            loading = false,
            message = sessionCatalogErrorMessage(error.toApiError(errorMapper)),
        )
    }

    suspend fun selectSession(sessionId: String) {
        coroutineScope {
            selectionReadJob?.cancel()
            // This job belongs to the coroutineScope above, so cancelling it stops only this
            // selection's load.
            val readJob = currentCoroutineContext().job
            selectionReadJob = readJob
            try {
                loadSelectedSession(sessionId)
            } finally {
                // Cleared only when no newer selection has replaced the job in the meantime.
                if (selectionReadJob === readJob) selectionReadJob = null
            }
        }
    }

    private suspend fun loadSelectedSession(sessionId: String) {
        // An unknown id triggers a catalog refresh before giving up on it.
        if (mutableSessionSwitcher.value.threads.none { thread -> thread.session.sessionId == sessionId }) {
            refreshSessionCatalog()
        }
        val selected = mutableSessionSwitcher.value.threads.firstOrNull { thread ->
            thread.session.sessionId == sessionId
        } ?: run {
            setSessionCatalogMessage("That chat isn't available anymore. Pick another one.")
            return
        }
        val selectedId = selected.session.sessionId
        mutableSessionSwitcher.value = mutableSessionSwitcher.value.copy(
            selectedSessionId = selectedId,
            loading = true,
            message = null,
        )
        val loadGeneration = beginSessionLoad()
        // A cached context is shown at once with loading cleared, and the fresh load below still
        // runs to update it.
        val cached = loadedSessionContexts.get(selectedId)
        loadedSessionContexts.trim(selectedId)
        if (cached == null) {
            // Without a cache, paging starts over and the screen shows Loading until the load
            // finishes.
            pagination.reset()
            mutableState.value = AgentSessionScreenState.Loading
        } else {
            presentLoadedSessionContext(selectedId, cached, null)
            mutableSessionSwitcher.value = mutableSessionSwitcher.value.copy(loading = false)
        }
        try {
            val target = loadState(
                sessionId = selectedId,
                loadGeneration = loadGeneration,
                personSelected = true,
            )
            if (isCurrentSessionLoad(loadGeneration, selectedId)) {
                mutableState.value = target
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // With a cached context the cached view stays on screen and only the switcher shows
            // the error.
            if (isCurrentSessionLoad(loadGeneration)) {
                if (cached == null) {
                    mutableState.value = cause.toAgentSessionScreenState(errorMapper)
                }
                setSessionCatalogMessage(sessionCatalogErrorMessage(cause.toApiError(errorMapper)))
            }
        } finally {
            // Only the current load clears loading, so a newer selection keeps its own loading
            // indicator.
            if (isCurrentSessionLoad(loadGeneration)) {
                mutableSessionSwitcher.value = mutableSessionSwitcher.value.copy(loading = false)
            }
        }
    }
}
