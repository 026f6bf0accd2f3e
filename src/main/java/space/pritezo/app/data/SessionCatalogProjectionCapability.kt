/*
 * Keeps the session switcher's thread list and selection in step with loaded sessions and turns
 * catalog errors into user-facing text. Every write replaces mutableSessionSwitcher.value with a
 * copy of the current value, so each update is a read-modify-write of one shared state. Summaries
 * are merged by session id, refused when their revision is older, and re-sorted newest first.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ApiError

/**
 * Internal capability boundary for VXBE app data.
 */
abstract class SessionCatalogProjectionCapability(
    dependencies: SessionRepositoryDependencies,
) : SessionRepositoryStateOwner(dependencies) {
    /**
     * Returns the selected id only while a thread with that id is still in the list; a selection
     * whose thread was removed yields null.
     */
    protected override fun selectedCatalogSessionId(): String? =
        mutableSessionSwitcher.value.selectedSessionId
            ?.let { selectedId -> mutableSessionSwitcher.value.threads.firstOrNull { it.session.sessionId == selectedId }?.session?.sessionId }

    protected fun updateThreadSummary(
        session: AgentSessionModel,
        revision: Long?,
        select: Boolean = false,
    ) {
        val current = mutableSessionSwitcher.value
        val existingIndex = current.threads.indexOfFirst { it.session.sessionId == session.sessionId }
        val existing = current.threads.getOrNull(existingIndex)
        // Stale updates are dropped: existing revision 5 with incoming 3 returns without change. A
        // null revision on either side is never refused.
        if (existing?.revision != null && revision != null && revision < existing.revision) return
        // A null incoming revision keeps the existing one, so revisions never fall back to null
        // once known.
        val summary = BuddyThreadSummary(session = session, revision = revision ?: existing?.revision)
        // Sorts by updatedAt (createdAt when null) descending, then by sessionId descending, so
        // list order does not depend on whether the entry was prepended or replaced.
        val nextThreads = if (existingIndex < 0) {
            listOf(summary) + current.threads
        } else {
            current.threads.toMutableList().also { it[existingIndex] = summary }
        }.sortedWith(
            compareByDescending<BuddyThreadSummary> { it.session.updatedAt ?: it.session.createdAt }
                .thenByDescending { it.session.sessionId },
        )
        // Any accepted update clears loading and message. Selection moves only when select is
        // true.
        mutableSessionSwitcher.value = current.copy(
            threads = nextThreads,
            selectedSessionId = if (select) session.sessionId else current.selectedSessionId,
            loading = false,
            message = null,
        )
    }

    protected fun setSessionCatalogMessage(message: String) {
        val current = mutableSessionSwitcher.value
        mutableSessionSwitcher.value = current.copy(loading = false, message = message)
    }

    /**
     * Sign-in and connectivity errors get fixed text. Other errors show their own message, or the
     * generic text when it is null or blank.
     */
    protected fun sessionCatalogErrorMessage(error: ApiError): String =
        when (error) {
            is ApiError.AuthRequired -> "Sign in again to see your chats."
            is ApiError.NetworkFailure,
            is ApiError.TemporaryFailure,
            -> "Your chats will catch up when the connection is back."
            is ApiError.UpgradeRequired,
            is ApiError.NotFound,
            is ApiError.StaleOrConflict,
            is ApiError.ValidationRejected,
            is ApiError.ServerRejected,
            is ApiError.LimitReached,
            is ApiError.MalformedResponse,
            is ApiError.Unexpected,
            -> (error.message ?: "").ifBlank { "Your chats couldn't refresh." }
        }
}
