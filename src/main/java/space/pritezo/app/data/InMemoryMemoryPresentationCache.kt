/*
 * Keeps one memory-list response per account id in a plain in-process map; write replaces any
 * earlier entry.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ListMemoriesResponseDto

class InMemoryMemoryPresentationCache : MemoryPresentationCache {
    private val values = mutableMapOf<String, ListMemoriesResponseDto>()

    override fun read(accountId: String): ListMemoriesResponseDto? = values[accountId]

    override fun write(accountId: String, response: ListMemoriesResponseDto) {
        values[accountId] = response
    }

    /**
     * After clear, read returns null for that account.
     */
    override fun clear(accountId: String) {
        values.remove(accountId)
    }
}
