/*
 * Keeps each session's cached context and the visible screen state in step with server snapshots,
 * while keeping locally accepted messages that server history has not yet listed. These receipts
 * live per session in acceptedMessageReceiptsBySession. Each present or cache path merges them
 * into the snapshot until a canonical load names their ids, which retires them. Mutation responses
 * build a snapshot and go through presentLoadedSessionContext, which updates the thread summary,
 * pagination, the context cache and mutableState in that order. A load generation counter lets
 * callers drop results of superseded loads, and loadRetainedCanonicalWindow and
 * retainLoadedHistory keep older pages that were already fetched.
 */
package space.pritezo.app.data

import space.pritezo.app.api.RespondToSessionCheckInResponseDto
import space.pritezo.app.api.RunningActionDto
import space.pritezo.app.api.SendSessionMessageResponseDto

/** Canonical projection mutation and retained-window reconciliation helpers. */
abstract class SessionProjectionCapability(
    dependencies: SessionRepositoryDependencies,
) : SessionCatalogProjectionCapability(dependencies) {
    /**
     * Receipts are merged first, so the summary, cache and state all see them. A non-null
     * canonicalMessageIds marks the context as server history: receipts with those ids are retired
     * and pagination takes the reconciled path.
     */
    protected fun presentLoadedSessionContext(
        sessionId: String,
        context: LoadedSessionContext,
        canonicalMessageIds: Set<String>?,
    ): AgentSessionScreenState {
        val preserved =
            reconcileAcceptedMessageReceipts(
                sessionId = sessionId,
                context = context,
                canonicalMessageIds = canonicalMessageIds,
            )
        updateThreadSummary(preserved.snapshot.session, preserved.snapshot.revision, true)
        if (canonicalMessageIds != null) {
            pagination.presentReconciledHistory(sessionId, preserved.olderMessagesCursor)
        } else {
            pagination.present(sessionId, preserved.olderMessagesCursor)
        }
        // The cached cursor is whatever pagination reports after presenting, not the cursor passed
        // in.
        loadedSessionContexts.put(
            sessionId = sessionId,
            context = preserved.copy(olderMessagesCursor = pagination.cursorFor(sessionId)),
            selectedSessionId = mutableSessionSwitcher.value.selectedSessionId,
        )
        val nextState = stateForSnapshot(preserved.snapshot)
        mutableState.value = nextState
        return nextState
    }

    protected fun recordAcceptedMessageReceipt(
        sessionId: String,
        message: BuddyMessageModel,
    ) {
        // Receipts whose message names another session are ignored, so they never leak into
        // another session's merge.
        if (message.sessionId != sessionId) return
        // linkedMapOf keeps insertion order; a repeated messageId replaces the earlier receipt in
        // place.
        acceptedMessageReceiptsBySession
            .getOrPut(sessionId) { linkedMapOf() }[message.messageId] = message
    }

    override fun recordAcceptedMessage(
        sessionId: String,
        message: BuddyMessageModel,
    ) {
        recordAcceptedMessageReceipt(sessionId, message)
    }

    protected fun invalidateAcceptedMessageReceipt(
        sessionId: String,
        messageId: String,
    ) {
        // A missing map or id means the message was never held as a receipt, so nothing is
        // changed.
        val receipts = acceptedMessageReceiptsBySession[sessionId] ?: return
        if (receipts.remove(messageId) == null) return
        // The empty map is dropped so reconcileAcceptedMessageReceipts returns early for this
        // session.
        if (receipts.isEmpty()) acceptedMessageReceiptsBySession.remove(sessionId)
        // The receipt may already have been merged into the cached snapshot, so it is filtered out
        // there too.
        val cached = loadedSessionContexts[sessionId] ?: return
        if (cached.snapshot.messages.none { it.messageId == messageId }) return
        val updated =
            cached.copy(
                snapshot =
                    cached.snapshot.copy(
                        messages = cached.snapshot.messages.filterNot { it.messageId == messageId },
                    ),
            )
        loadedSessionContexts.put(
            sessionId = sessionId,
            context = updated,
            selectedSessionId = mutableSessionSwitcher.value.selectedSessionId,
        )
        // The screen is repainted only when it currently shows this session.
        if (currentSnapshot()?.session?.sessionId == sessionId) {
            mutableState.value = stateForSnapshot(updated.snapshot)
        }
    }

    private fun reconcileAcceptedMessageReceipts(
        sessionId: String,
        context: LoadedSessionContext,
        canonicalMessageIds: Set<String>?,
    ): LoadedSessionContext {
        val receipts = acceptedMessageReceiptsBySession[sessionId] ?: return context
        // With null ids nothing is retired. Example: receipts {a, b} and canonical ids {a, c}
        // leave {b}, which is then merged into the messages.
        if (canonicalMessageIds != null) receipts.keys.removeAll(canonicalMessageIds)
        if (receipts.isEmpty()) {
            acceptedMessageReceiptsBySession.remove(sessionId)
            return context
        }
        // Receipts go in as olderMessages, so a context message with the same id replaces the
        // receipt copy.
        return context.copy(
            snapshot =
                context.snapshot.copy(
                    messages = mergeMessages(receipts.values.toList(), context.snapshot.messages),
                ),
        )
    }

    protected fun presentAcceptedMessageFallback(
        sessionId: String,
        response: SendSessionMessageResponseDto,
        acceptedMessage: BuddyMessageModel,
        previousSnapshot: SessionSnapshot?,
    ): AgentSessionScreenState {
        val acceptedSession = response.session.toDomain()
        // Snapshots of any other session count as absent.
        val sameSession: (SessionSnapshot?) -> SessionSnapshot? = {
            snapshot -> snapshot?.takeIf { it.session.sessionId == sessionId }
        }
        val current = sameSession(currentSnapshot())
        val previous = sameSession(previousSnapshot)
        // The current snapshot is used unchanged only when it is newer than previousSnapshot, or
        // when previousSnapshot is absent. Example: previous revision 5 and current 6 picks
        // current. Otherwise previous gets the response's session and actions, and with neither a
        // fresh snapshot is built from the response.
        val base =
            current?.takeIf {
                it.revision > (previous?.revision ?: Long.MIN_VALUE)
            }
                ?: previous?.copy(
                    session = acceptedSession,
                    currentActions = response.currentActions.map(RunningActionDto::toDomain),
                ) ?: SessionSnapshot(
                    acceptedSession,
                    emptyList(),
                    emptyList(),
                    response.currentActions.map(RunningActionDto::toDomain),
                )
        // canonicalMessageIds is null, so every receipt recorded for this session is kept in the
        // merge.
        return presentLoadedSessionContext(
            sessionId = sessionId,
            context =
                LoadedSessionContext(
                    snapshot = base,
                    olderMessagesCursor = pagination.cursorFor(sessionId),
                ),
            canonicalMessageIds = null,
        )
    }

    protected fun applySessionCheckInMutation(
        sessionId: String,
        response: RespondToSessionCheckInResponseDto,
    ): Boolean {
        val current = currentSnapshot()
        val responseSession = response.session.toDomain()
        // False tells the caller nothing was applied, because the response or the shown snapshot
        // belongs elsewhere.
        if (responseSession.sessionId != sessionId || current == null ||
            current.session.sessionId != sessionId) {
            return false
        }
        // A stale revision is rejected; a null revision is accepted and keeps the current one.
        if (response.revision != null && response.revision < current.revision) {
            return false
        }
        // The summary is updated before the selection check, so it changes even when false is
        // returned.
        updateThreadSummary(responseSession, response.revision)
        return presentMutationSnapshot(
            sessionId,
            current.copy(
                session = responseSession,
                currentActions = response.currentActions.map(RunningActionDto::toDomain),
                pendingInteractions = response.pendingInteractions.toDomain(),
                revision = response.revision ?: current.revision,
            ),
        )
    }

    private fun presentMutationSnapshot(
        sessionId: String,
        snapshot: SessionSnapshot,
    ): Boolean {
        // isSelectedSession is also true when no session is selected.
        if (!isSelectedSession(sessionId)) return false
        presentLoadedSessionContext(
            sessionId = sessionId,
            context = LoadedSessionContext(snapshot, pagination.cursorFor(sessionId)),
            canonicalMessageIds = null,
        )
        return true
    }

    /**
     * Stores a context without touching screen state. Snapshots older than the cached context or
     * the switcher's thread revision are dropped; an equal revision is accepted. Example: cached
     * revision 7 and incoming 6 stores nothing.
     */
    protected fun cacheLoadedSessionContext(
        sessionId: String,
        snapshot: SessionSnapshot,
        olderCursor: String?,
        canonicalMessageIds: Set<String>?,
    ) {
        if (snapshot.session.sessionId != sessionId) return
        val peeked = loadedSessionContexts.peek(sessionId)
        if (peeked != null && snapshot.revision < peeked.snapshot.revision) return
        // The return inside let leaves cacheLoadedSessionContext, not just the lambda.
        mutableSessionSwitcher.value.threads
            .firstOrNull { it.session.sessionId == sessionId }
            ?.revision
            ?.let { knownRevision ->
                if (snapshot.revision < knownRevision) return
            }
        val context =
            reconcileAcceptedMessageReceipts(
                sessionId = sessionId,
                context = LoadedSessionContext(snapshot, olderCursor),
                canonicalMessageIds = canonicalMessageIds,
            )
        loadedSessionContexts.put(
            sessionId = sessionId,
            context = context,
            selectedSessionId = mutableSessionSwitcher.value.selectedSessionId,
        )
    }

    /**
     * Each call makes earlier generations stale; callers keep the value and check it with
     * isCurrentSessionLoad after suspending.
     */
    protected fun beginSessionLoad(): Long {
        sessionLoadGeneration += 1L
        return sessionLoadGeneration
    }

    /**
     * Without a sessionId, only the generation is compared.
     */
    protected fun isCurrentSessionLoad(
        loadGeneration: Long,
        sessionId: String? = null,
    ): Boolean = sessionLoadGeneration == loadGeneration &&
        (sessionId == null || isSelectedSession(sessionId))

    protected fun isSelectedSession(sessionId: String): Boolean {
        val selected = mutableSessionSwitcher.value.selectedSessionId
        return selected == null || selected == sessionId
    }

    /**
     * associateBy keeps the last entry per id, so latestMessages wins; the result is ordered by
     * createdAt, then messageId. Example: older [m1@10], latest [m1@12, m2@11] gives [m2@11,
     * m1@12].
     */
    protected fun mergeMessages(
        olderMessages: List<BuddyMessageModel>,
        latestMessages: List<BuddyMessageModel>,
    ): List<BuddyMessageModel> = (olderMessages + latestMessages)
        .associateBy(BuddyMessageModel::messageId)
        .values
        .sortedWith(
            compareBy<BuddyMessageModel> { it.createdAt }
                .thenBy { it.messageId },
        )

    /**
     * Returns the cached context of the session without the messages that are
     * still held as accepted message receipts.
     */
    protected fun canonicalLoadedContext(
        sessionId: String,
    ): LoadedSessionContext? {
        // A session without receipts filters nothing.
        val receipts = acceptedMessageReceiptsBySession[sessionId].orEmpty()
        val loaded = loadedSessionContexts.peek(sessionId) ?: return null
        return loaded.copy(
            snapshot =
                loaded.snapshot.copy(
                    messages = loaded.snapshot.messages.filterNot {
                        message -> receipts.containsKey(message.messageId)
                    },
                ),
        )
    }

    /**
     * Loads the canonical window of the session. While the loaded window still
     * has older pages and does not cover the currently cached window, it is
     * loaded again against the current cached context. The person selection is
     * only recorded with the first load.
     */
    protected suspend fun loadRetainedCanonicalWindow(
        sessionId: String,
        personSelected: Boolean = false,
    ): LoadedSessionContext {
        // The resolver is given the cached window with receipts removed, so it sees server
        // messages only.
        var retainedContext = canonicalLoadedContext(sessionId)
        var recordPersonSelection = personSelected
        while (true) {
            val canonical = contextResolver.load(
                sessionId = sessionId,
                loadedHistory = retainedContext,
                personSelected = recordPersonSelection,
            )
            // Only the first load carries personSelected.
            recordPersonSelection = false
            // The cache is read again after the suspending load; a context for a different account
            // counts as absent.
            val currentContext = canonicalLoadedContext(sessionId)
                ?.takeIf { it.snapshot.session.accountId == canonical.snapshot.session.accountId }
            // Covered means canonical contains the cached oldest message. No cached context or no
            // cached messages also counts as covered.
            val currentOldestCovered = currentContext
                ?.snapshot
                ?.messages
                ?.firstOrNull()
                ?.let { oldest -> canonical.snapshot.messages.any { it.messageId == oldest.messageId } }
                ?: true
            // This is false only when the cache has no older cursor while the context used for the
            // load had one.
            val currentWasAtBeginning = currentContext?.olderMessagesCursor != null ||
                retainedContext?.olderMessagesCursor == null
            // The load is repeated against the latest cached context while canonical still has
            // older pages and either check fails.
            if (canonical.olderMessagesCursor != null &&
                (!currentOldestCovered || !currentWasAtBeginning)) {
                retainedContext = currentContext
                continue
            }
            return canonical
        }
    }

    /**
     * Returns canonical as is when previous is null or belongs to another account. Otherwise,
     * while canonical still has older pages, previous messages strictly before canonical's oldest
     * are prepended, and previous's cursor is taken. Example: canonical oldest m5@20 keeps m3@10
     * and m4@20 but not m6@20.
     */
    protected fun retainLoadedHistory(
        previous: LoadedSessionContext?,
        canonical: LoadedSessionContext,
    ): LoadedSessionContext {
        if (previous == null ||
            previous.snapshot.session.accountId != canonical.snapshot.session.accountId) {
            return canonical
        }
        // An empty canonical window has no boundary to compare against, so it is returned
        // unchanged.
        val canonicalOldest = canonical.snapshot.messages.firstOrNull() ?: return canonical
        val olderMessages =
            if (canonical.olderMessagesCursor != null) {
                previous.snapshot.messages.filter { message ->
                    message.createdAt < canonicalOldest.createdAt ||
                        message.createdAt == canonicalOldest.createdAt &&
                        message.messageId < canonicalOldest.messageId
                }
            } else {
                // Canonical has no older cursor, so no kept message can be older than its window.
                emptyList()
            }
        return canonical.copy(
            snapshot = canonical.snapshot.copy(
                messages = mergeMessages(
                    olderMessages = olderMessages,
                    latestMessages = canonical.snapshot.messages,
                ),
            ),
            olderMessagesCursor =
                if (olderMessages.isEmpty()) {
                    canonical.olderMessagesCursor
                } else {
                    // Older messages were kept, so paging continues from where previous stopped.
                    previous.olderMessagesCursor
                },
        )
    }
}
