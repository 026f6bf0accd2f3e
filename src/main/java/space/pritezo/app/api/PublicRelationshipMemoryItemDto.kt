package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Product-visible relationship-memory item.
 */
@Serializable
data class PublicRelationshipMemoryItemDto(
    val entryId: String,
    val expectedRevisionId: String,
    val kind: String,
    val interpretationKind: String,
    val summary: String,
    val withheld: Boolean,
    val lifecycleStatus: String? = null,
    val sourcePositions: List<String> = emptyList(),
    val updatedAt: String,
)
