package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Thin response wrapper around a list of memory items.
 */
@Serializable
data class ListMemoriesResponseDto(
    val items: List<PublicRelationshipMemoryItemDto> = emptyList(),
)
