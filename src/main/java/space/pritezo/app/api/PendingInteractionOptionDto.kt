package space.pritezo.app.api

import kotlinx.serialization.Serializable

/** Option metadata for a pending interaction, with an optional description. */
@Serializable
data class PendingInteractionOptionDto(
    val optionId: String,
    val label: String,
    val description: String? = null,
)
