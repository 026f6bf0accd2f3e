package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Exact-input field metadata for a pending interaction: an opaque field id,
 * its label and its input kind.
 */
@Serializable
data class PendingExactInputFieldDto(
    val opaqueFieldId: String,
    val label: String,
    val inputKind: String,
)
