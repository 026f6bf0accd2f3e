package space.pritezo.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the backward walk through one session's earlier history. Only one earlier-page load runs
 * at a time.
 */
class ConversationPagination {
    class EarlierLoad(val sessionId: String, val before: String)

    private val mutableState = MutableStateFlow(ConversationHistoryState())
    val state: StateFlow<ConversationHistoryState> = mutableState.asStateFlow()

    private var pagedSessionId: String? = null
    private var olderCursor: String? = null
    private var activeLoad: EarlierLoad? = null
    /**
     * Cursors the backward walk of the current session has already passed.
     * A returned cursor found here would make the walk loop, so it is refused.
     */
    private val visitedCursors = mutableSetOf<String>()

    fun reset() {
        pagedSessionId = null
        olderCursor = null
        activeLoad = null
        visitedCursors.clear()
        publish()
    }

    fun isPaging(sessionId: String): Boolean = pagedSessionId == sessionId

    fun present(sessionId: String, freshOlderCursor: String?) {
        // Presenting the session that is already being paged again keeps its cursor and any
        // running load.
        if (pagedSessionId == sessionId) return
        pagedSessionId = sessionId
        olderCursor = freshOlderCursor
        activeLoad = null
        visitedCursors.clear()
        publish()
    }

    /**
     * Adopts a freshly reconciled older cursor for the *current* session.
     * When the cursor changed, the walk restarts from it; a different session
     * is presented as new.
     */
    fun presentReconciledHistory(sessionId: String, freshOlderCursor: String?) {
        if (pagedSessionId != sessionId) {
            present(sessionId, freshOlderCursor)
            return
        }
        if (olderCursor == freshOlderCursor) return
        olderCursor = freshOlderCursor
        activeLoad = null
        visitedCursors.clear()
        publish()
    }

    fun beginEarlierLoad(sessionId: String): EarlierLoad? {
        // Returns null when another session is being paged, a load is already running, or no older
        // cursor is left.
        if (pagedSessionId != sessionId || activeLoad != null) return null
        val before = olderCursor ?: return null
        return EarlierLoad(sessionId = sessionId, before = before).also {
            activeLoad = it
            mutableState.value = mutableState.value.copy(loading = true, loadFailed = false)
        }
    }

    /**
     * Applies a returned page when its cursor is new. A cursor already visited,
     * or one equal to the request cursor, would make the walk loop, so both end
     * the load as failed.
     */
    fun applyEarlierPage(load: EarlierLoad, olderCursor: String?): Boolean {
        // Loads are compared by identity, so a load replaced by reset, present or a reconciled
        // cursor is ignored.
        if (pagedSessionId != load.sessionId || activeLoad !== load) return false
        if (olderCursor == load.before || olderCursor in visitedCursors) {
            finishEarlierLoad(load = load, failed = true)
            return false
        }
        // The request cursor is recorded, so a later page that points back to it is refused.
        visitedCursors.add(load.before)
        this.olderCursor = olderCursor
        activeLoad = null
        publish()
        return true
    }

    fun finishEarlierLoad(load: EarlierLoad, failed: Boolean) {
        if (activeLoad !== load) return
        activeLoad = null
        // A load for a session that is no longer being paged only clears activeLoad, leaving the
        // state published for the current session.
        if (pagedSessionId != load.sessionId) return
        mutableState.value = if (failed) {
            mutableState.value.copy(loading = false, loadFailed = true)
        } else {
            ConversationHistoryState(canLoadEarlier = olderCursor != null, loading = false)
        }
    }

    fun cursorFor(sessionId: String): String? = olderCursor.takeIf { pagedSessionId == sessionId }

    private fun publish() {
        // Rebuilding the state from scratch also clears loadFailed.
        mutableState.value = ConversationHistoryState(
            canLoadEarlier = olderCursor != null,
            loading = activeLoad != null,
        )
    }
}
