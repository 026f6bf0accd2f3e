/*
 * Caches loaded session contexts in least-recently-used order, measuring each by the summed text
 * length of its messages. The selected session is exempt from both limits; other entries are
 * capped by count and total characters, which trim enforces after each put.
 */
package space.pritezo.app.data

class LoadedSessionContextCache(private val maxInactiveEntries: Int = 8, private val maxInactiveMessageChars: Long = 2_000_000L) {
    /**
     * Insertion order doubles as recency: get and put re-add keys at the end, so iteration starts
     * from the oldest.
     */
    private val entries = LinkedHashMap<String, Entry>()
    init {
        require(maxInactiveEntries >= 0)
        require(maxInactiveMessageChars >= 0)
    }
    operator fun get(sessionId: String): LoadedSessionContext? {
        val entry = entries.remove(sessionId) ?: return null
        entries[sessionId] = entry
        return entry.context
    }
    fun peek(sessionId: String): LoadedSessionContext? = entries[sessionId]?.context
    /**
     * An inactive context over the character limit is not stored and its prior entry is dropped;
     * the selected one is always kept.
     */
    fun put(sessionId: String, context: LoadedSessionContext, selectedSessionId: String?) {
        require(context.snapshot.session.sessionId == sessionId) { "session_cache_owner_mismatch" }
        val messageChars = context.snapshot.messages.sumOf { it.text.length.toLong() }
        entries.remove(sessionId)
        if (sessionId == selectedSessionId || messageChars <= maxInactiveMessageChars) entries[sessionId] = Entry(context, messageChars)
        trim(selectedSessionId)
    }
    // Drops oversized inactive entries, then evicts the oldest inactive ones until both limits hold.
    fun trim(selectedSessionId: String?) {
        entries.entries.removeAll { (sessionId, entry) -> sessionId != selectedSessionId && entry.messageChars > maxInactiveMessageChars }
        var inactiveCount = entries.count { (sessionId, _) -> sessionId != selectedSessionId }
        var inactiveChars = entries.filter { (sessionId, _) -> sessionId != selectedSessionId }.values.sumOf { it.messageChars }
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val (sessionId, entry) = iterator.next()
            if (sessionId == selectedSessionId) continue
            // Example: with a limit of 8 and 10 inactive entries, the two oldest inactive ones are
            // removed.
            if (inactiveCount > maxInactiveEntries || inactiveChars > maxInactiveMessageChars) {
                iterator.remove()
                inactiveCount--
                inactiveChars -= entry.messageChars
            }
        }
    }
    fun retainSessions(sessionIds: Set<String>) { entries.keys.retainAll(sessionIds) }
    private data class Entry(val context: LoadedSessionContext, val messageChars: Long)
}
