package space.pritezo.app.data

import space.pritezo.app.api.PublicRelationshipMemoryItemDto
import space.pritezo.app.api.PublicStatedShorthandDto

/**
 * Loaded tracks in-flight work as single nullable ids, so at most one delete, one shorthand remove
 * and one correction can be marked at once. The three are independent of each other.
 */
sealed interface MemoryScreenState {
    data object Idle : MemoryScreenState
    data object Loading : MemoryScreenState
    /** The account has no memories. */
    data object Empty : MemoryScreenState
    /**
     * Loaded list.
     *
     * [deletingEntryId] is non-null while a delete of that entry is in
     * flight. Null means "no delete in flight".
     *
     * [shorthands] carries the account-scoped stated shorthands alongside
     * the memories and is empty when there are none. [removingShorthandId]
     * mirrors [deletingEntryId]: it is non-null while a per-term remove is in
     * flight.
     */
    data class Loaded(
        val items: List<PublicRelationshipMemoryItemDto>,
        val deletingEntryId: String? = null,
        val shorthands: List<PublicStatedShorthandDto> = emptyList(),
        val removingShorthandId: String? = null,
        /**
         * Non-null while the entry with this id is being corrected; kept
         * separate from [deletingEntryId].
         */
        val correctingEntryId: String? = null,
    ) : MemoryScreenState
    /** No signed-in account. */
    data object NeedsSignIn : MemoryScreenState
    /** A failure, surfaced as a single error message. */
    data class Error(val message: String) : MemoryScreenState
}
