/*
 * Carries pending interactions as a serializable snapshot; every field has a default, so absent
 * keys decode as empty, null or zero.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PendingInteractionSnapshotDto(
    val items: List<PendingInteractionDto> = emptyList(),
    val primaryInteractionId: String? = null,
    val openCount: Int = 0,
    val attentionVersion: Long = 0,
)
