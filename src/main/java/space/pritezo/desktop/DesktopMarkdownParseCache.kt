/*
 * Caches parsed markdown states keyed by their full source text, bounded by entry count and by
 * total characters. The map keeps access order, so get marks an entry as recent and put evicts
 * from the least recently used end. Every access locks the instance.
 */
package space.pritezo.desktop

import com.mikepenz.markdown.model.State

internal class DesktopMarkdownParseCache(
    private val maxEntries: Int = DESKTOP_MARKDOWN_PARSE_CACHE_MAX_ENTRIES,
    private val maxTotalContentChars: Long = DESKTOP_MARKDOWN_PARSE_CACHE_MAX_TOTAL_CHARS,
) {
    /**
     * Text longer than this share of the budget is never cached, so a single document cannot evict
     * everything else.
     */
    private val oversizeContentChars = maxTotalContentChars / DESKTOP_MARKDOWN_PARSE_CACHE_OVERSIZE_DIVISOR
    private var totalContentChars = 0L
    private val entries = LinkedHashMap<String, State.Success>(DESKTOP_MARKDOWN_PARSE_CACHE_INITIAL_CAPACITY, DESKTOP_MARKDOWN_PARSE_CACHE_LOAD_FACTOR, true)

    fun get(content: String): State.Success? = synchronized(this) {
        entries[content]
    }

    fun put(state: State.Success, contentIsComplete: Boolean) = synchronized(this) {
        if (!contentIsComplete || state.content.length > oversizeContentChars) return@synchronized
        val previous = entries.put(state.content, state)
        // Replacing an existing key does not count its length twice.
        if (previous == null) totalContentChars += state.content.length.toLong()
        val iterator = entries.iterator()
        while ((entries.size > maxEntries || totalContentChars > maxTotalContentChars) && iterator.hasNext()) {
            totalContentChars -= iterator.next().key.length.toLong()
            iterator.remove()
        }
    }
}
