/*
 * Immutable switcher state; with all defaults it has no threads, selection, loading or message.
 */
package space.pritezo.app.data

data class SessionSwitcherState(
    val threads: List<BuddyThreadSummary> = emptyList(),
    val selectedSessionId: String? = null,
    val loading: Boolean = false,
    val message: String? = null,
)
