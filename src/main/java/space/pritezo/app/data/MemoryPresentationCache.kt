/*
 * Stores a memory list response per account; read may return null.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ListMemoriesResponseDto

interface MemoryPresentationCache {
    fun read(accountId: String): ListMemoriesResponseDto?
    fun write(accountId: String, response: ListMemoriesResponseDto)
    fun clear(accountId: String)
}
