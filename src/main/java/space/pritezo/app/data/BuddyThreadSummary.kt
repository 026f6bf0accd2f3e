/*
 * Wraps a session with an optional revision.
 */
package space.pritezo.app.data

data class BuddyThreadSummary(
    val session: AgentSessionModel,
    val revision: Long? = null,
) {
    /**
     * Both checks are exact, case-sensitive matches, so any other createdVia value leaves both
     * flags false.
     */
    val isEmailCreated: Boolean get() = session.createdVia == "email"
    val isTextCreated: Boolean get() = session.createdVia == "text"
}
