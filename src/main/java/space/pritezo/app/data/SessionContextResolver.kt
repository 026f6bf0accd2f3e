/*
 * Picks which session id to use, then loads that session's snapshot on the read dispatcher.
 * resolveKnown tries sources in a fixed order, and resolve creates a first session when none
 * yields an id. load fetches one bulk response and rejects it if any part belongs to another
 * session. When an earlier context for the same account and session is passed in, it pages older
 * messages back to that context's oldest message. It then trims the list to start there and
 * converts everything into a LoadedSessionContext.
 */
package space.pritezo.app.data

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.pritezo.app.api.ActivityItemDto
import space.pritezo.app.api.BuddyMessageDto
import space.pritezo.app.api.ResultReceiptDto
import space.pritezo.app.api.RunningActionDto
import space.pritezo.app.api.SessionApi
import space.pritezo.app.api.SessionConversationApi

class SessionContextResolver(
    private val api: SessionApi,
    private val selectedCatalogSessionId: () -> String? = { null },
    private val currentSnapshot: () -> SessionSnapshot?,
    private val createFirstSession: suspend () -> String,
    private val sessionReadDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val confirmedCatalogEmpty: () -> Boolean = { false },
) {
    // createFirstSession runs only when resolveKnown returns null.
    suspend fun resolve(sessionId: String? = null): String =
        resolveKnown(sessionId) ?: createFirstSession()

    // Precedence: explicit id, selected catalog session, current snapshot, then the first listed
    // session. The list call is skipped and null returned once the catalog is confirmed empty.
    suspend fun resolveKnown(sessionId: String? = null): String? =
        sessionId
            ?: selectedCatalogSessionId()
            ?: currentSessionId()
            ?: if (confirmedCatalogEmpty()) null else withContext(sessionReadDispatcher) { api.listAgentSessions().sessions.firstOrNull()?.sessionId }

    suspend fun load(
        sessionId: String,
        loadedHistory: LoadedSessionContext? = null,
        personSelected: Boolean = false,
    ): LoadedSessionContext = withContext(sessionReadDispatcher) {
        // personSelected only chooses the endpoint; the same ownership checks apply to both.
        val bulk = if (personSelected) {
            api.getSelectedSession(sessionId)
        } else {
            api.getSession(sessionId)
        }
        // A failed check throws IllegalStateException, so a mismatched response is never merged.
        check(bulk.session.sessionId == sessionId) { "session_snapshot_owner_mismatch" }
        check(bulk.messages.messages.all { it.sessionId == sessionId } &&
            bulk.activity.activity.all { it.sessionId == sessionId } &&
            bulk.currentActions.all { it.sessionId == sessionId }) { "session_snapshot_child_owner_mismatch" }
        var loadedMessages = bulk.messages.messages
        var cursor = bulk.messages.olderCursor
        val seenCursors = mutableSetOf<String>()
        // A context from another account or session is ignored, and then no older paging happens.
        val retained = loadedHistory?.takeIf {
            it.snapshot.session.accountId == bulk.session.accountId && it.snapshot.session.sessionId == sessionId
        }
        val retainedOldestId = retained?.snapshot?.messages?.firstOrNull()?.messageId
        // Page older history until it reaches the oldest message of the retained context.
        while (retainedOldestId != null &&
            cursor != null &&
            !(retained?.olderMessagesCursor != null && loadedMessages.any { it.messageId == retainedOldestId })
        ) {
            // A cursor seen twice stops paging instead of looping forever.
            check(seenCursors.add(cursor)) { "session_history_cursor_cycle" }
            val older = (api as SessionConversationApi)
                .listSessionMessages(sessionId, before = cursor, limit = 100)
            check(older.messages.all { it.sessionId == sessionId }) {
                "session_snapshot_child_owner_mismatch"
            }
            // Older pages are prepended so the list stays oldest first.
            loadedMessages = older.messages + loadedMessages
            cursor = older.olderCursor
        }
        val overlapIndex = loadedMessages.indexOfFirst { it.messageId == retainedOldestId }
        // Example: loaded [m1..m5] with retained oldest m3 and a retained cursor gives [m3, m4,
        // m5]. If m3 is absent, overlapIndex is -1 and all messages are kept.
        val finalMessages = if (retained?.olderMessagesCursor != null && overlapIndex >= 0) {
            loadedMessages.drop(overlapIndex)
        } else {
            loadedMessages
        }
        // When trimmed, the retained oldest message id becomes the older cursor; otherwise the
        // last page's cursor is used.
        val finalOlder = if (retained?.olderMessagesCursor != null && overlapIndex >= 0) retainedOldestId else cursor
        LoadedSessionContext(
            snapshot = SessionSnapshot(
                session = bulk.session.toDomain(),
                messages = finalMessages.map(BuddyMessageDto::toDomain),
                activity = bulk.activity.activity.map(ActivityItemDto::toDomain),
                currentActions = bulk.currentActions.map(RunningActionDto::toDomain),
                receipts = bulk.receipts.map(ResultReceiptDto::toDomain),
                pendingInteractions = bulk.pendingInteractions.toDomain(),
                workingTodo = bulk.workingTodo?.toDomainOrNull(),
                liveHandoff = bulk.liveHandoff?.toDomain(),
                revision = bulk.revision,
            ),
            olderMessagesCursor = finalOlder,
        )
    }

    fun currentSessionId(): String? = currentSnapshot()?.session?.sessionId
}
