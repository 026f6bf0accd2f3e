/*
 * Keeps the memory screen state for the current account, built from the memory list, stated
 * shorthands and a per-account presentation cache. A refresh shows cached memories first, then
 * fetches memories and shorthands. It publishes them only if no newer refresh or account switch
 * happened in the meantime, which two generation counters track. Delete, correct and
 * remove-shorthand each need their target in the Loaded state. They mark it busy, call the API and
 * then refresh, and failures become an Error state unless the account changed. Until setAccountId
 * is called, refreshes skip the cache.
 */
package space.pritezo.app.data

import space.pritezo.app.api.ListMemoriesResponseDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.MemoryApi

private const val REFRESH_AND_RETRY = "Refresh this list and try again."

/**
 * The result is Empty only when there are no memories, no shorthands and the shorthand read
 * succeeded. A failed shorthand read with no memories still gives Loaded with empty lists.
 */
private fun ListMemoriesResponseDto.toMemoryScreenState(
    read: StatedShorthandRead,
): MemoryScreenState = if (items.isEmpty() && read.shorthands.isEmpty() && !read.readFailed) {
    MemoryScreenState.Empty
} else {
    MemoryScreenState.Loaded(
        items = items,
        shorthands = read.shorthands,
    )
}

class AccountMemoryRepository(
    private val memoryApi: MemoryApi,
    private val errorMapper: ApiErrorMapper,
    private val presentationCache: MemoryPresentationCache = InMemoryMemoryPresentationCache(),
) {
    private val mutableState = MutableStateFlow<MemoryScreenState>(MemoryScreenState.Idle)
    val state: StateFlow<MemoryScreenState> = mutableState.asStateFlow()
    /**
     * Null until setAccountId gets a non-blank id. It is also the cache key captured by refreshes
     * and deletes.
     */
    private var accountId: String? = null
    /**
     * This counter changes only on an account switch, and mutations compare against it to drop
     * results that belong to the previous account.
     */
    private var accountGeneration = 0L
    /**
     * This counter is raised by every refresh, by deletes and by account switches. A refresh that
     * finishes with a different value knows it was superseded.
     */
    private var refreshGeneration = 0L

    fun setAccountId(accountId: String) {
        // Blank or whitespace-only ids are ignored and leave the previous account in place.
        val target = accountId.trim().takeIf(String::isNotBlank) ?: return
        // A new account invalidates any in-flight refresh or mutation.
        if (this.accountId != target) {
            accountGeneration += 1
            refreshGeneration += 1
        }
        // The state resets to Idle only when one account replaces another; the first assignment
        // from null keeps the current state.
        if (this.accountId?.let { it != target } == true) mutableState.value = MemoryScreenState.Idle
        this.accountId = target
    }

    suspend fun refreshMemories() {
        val key = accountId
        // Claims a new generation. Any later refresh or delete raises the counter past this value
        // and makes this call's result stale.
        val local = refreshGeneration + 1
        refreshGeneration = local
        val cached = key?.let(presentationCache::read)
        // The cache holds only the memories response, so it is paired with the shorthands already
        // on screen, or an empty list when nothing is loaded.
        if (cached != null) mutableState.value = cached.toMemoryScreenState(shorthands())
        else if (mutableState.value !is MemoryScreenState.Loaded) mutableState.value = MemoryScreenState.Loading
        try {
            val memories = memoryApi.listMemories()
            // Ignore results superseded by a newer refresh or an account switch.
            if (local != refreshGeneration || key != accountId) return
            // The cache is written before the shorthand read, so the memories are stored even if
            // the later check drops them.
            key?.let { presentationCache.write(it, memories) }
            val shorthandRead = readStatedShorthands()
            // The check is repeated because readStatedShorthands suspends, and a newer refresh or
            // an account switch may start during it.
            if (local == refreshGeneration && key == accountId) mutableState.value = memories.toMemoryScreenState(shorthandRead)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Errors from a stale refresh are dropped without touching the state.
            if (local == refreshGeneration && key == accountId) {
                // Keep showing cached content instead of replacing it with an error.
                if (cached != null && mutableState.value is MemoryScreenState.Loaded) return
                mutableState.value = error.toMemoryScreenState(errorMapper)
            }
        }
    }

    suspend fun deleteMemory(entryId: String) {
        val key = accountId
        val generation = accountGeneration
        // The entry must be visible in the Loaded state, because its expectedRevisionId is taken
        // from there.
        val loaded = mutableState.value as? MemoryScreenState.Loaded
        val memory = loaded?.items?.firstOrNull { it.entryId == entryId }
        if (loaded == null || memory == null) {
            mutableState.value = MemoryScreenState.Error("Refresh this list and try again.")
            return
        }
        // Raising the counter makes any in-flight refresh discard its result, so it cannot replace
        // the deleting marker with a list that still contains the entry.
        refreshGeneration += 1
        mutableState.value = loaded.copy(deletingEntryId = entryId)
        try {
            memoryApi.deleteMemory(entryId, memory.expectedRevisionId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation != accountGeneration) return
            mutableState.value = error.toMemoryScreenState(errorMapper)
            return
        }
        try {
            // Removes the entry from the cached list, or from the loaded items when there is no
            // key or cache entry. For example, cached [a, b, c] with b deleted is written back as
            // [a, c].
            val base = key?.let { presentationCache.read(it)?.items } ?: loaded.items
            val response = ListMemoriesResponseDto(base.filterNot { it.entryId == entryId })
            // The write uses the key captured at the start, so an account switch mid-call updates
            // only the old account's cache entry.
            key?.let { presentationCache.write(it, response) }
            if (generation != accountGeneration) return
            // The counter is raised again before the trimmed list is shown, and the refresh that
            // follows replaces it with server data.
            refreshGeneration += 1
            mutableState.value = loaded.copy(items = response.items, deletingEntryId = null)
            refreshMemories()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Reaching this catch means the server deletion already succeeded; the failure came
            // from the cache or the follow-up refresh.
            if (generation != accountGeneration) return
            mutableState.value = error.toMemoryScreenState(errorMapper)
        }
    }

    suspend fun correctMemory(entryId: String, summary: String) {
        val generation = accountGeneration
        val loaded = mutableState.value as? MemoryScreenState.Loaded
        val memory = loaded?.items?.firstOrNull { it.entryId == entryId }
        val trimmed = summary.trim()
        // A blank summary is rejected the same way as a missing entry.
        if (loaded == null || memory == null || trimmed.isEmpty()) {
            mutableState.value = MemoryScreenState.Error("Refresh this list and try again.")
            return
        }
        mutableState.value = loaded.copy(correctingEntryId = entryId)
        try {
            memoryApi.correctMemory(entryId, memory.expectedRevisionId, trimmed)
            // The list is re-fetched from the server rather than patched locally.
            refreshMemories()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation != accountGeneration) return
            mutableState.value = error.toMemoryScreenState(errorMapper)
        }
    }

    /**
     * Follows the correctMemory pattern, but looks up a shorthand and sends its
     * expectedSourceRevision.
     */
    suspend fun removeStatedShorthand(shorthandId: String) {
        val generation = accountGeneration
        val loaded = mutableState.value as? MemoryScreenState.Loaded
        val shorthand = loaded?.shorthands?.firstOrNull { it.shorthandId == shorthandId }
        if (loaded == null || shorthand == null) {
            mutableState.value = MemoryScreenState.Error("Refresh this list and try again.")
            return
        }
        mutableState.value = loaded.copy(removingShorthandId = shorthandId)
        try {
            memoryApi.deleteStatedShorthand(shorthandId, shorthand.expectedSourceRevision)
            refreshMemories()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation != accountGeneration) return
            mutableState.value = error.toMemoryScreenState(errorMapper)
        }
    }

    /**
     * A failed shorthand fetch does not fail the refresh. It gives an empty list flagged
     * readFailed, which keeps the screen out of Empty.
     */
    private suspend fun readStatedShorthands(): StatedShorthandRead =
        try {
            StatedShorthandRead(memoryApi.listStatedShorthands().items)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            StatedShorthandRead(emptyList(), readFailed = true)
        }

    /**
     * Carries the displayed shorthands forward for the cached view, with readFailed left false.
     */
    private fun shorthands(): StatedShorthandRead =
        StatedShorthandRead((mutableState.value as? MemoryScreenState.Loaded)?.shorthands.orEmpty())
}
