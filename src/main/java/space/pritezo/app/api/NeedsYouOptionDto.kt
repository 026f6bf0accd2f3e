/*
 * Holds one selectable option as a serializable record with id, label and optional description.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Because description defaults to null, input without it still decodes.
 */
@Serializable
data class NeedsYouOptionDto(
    val optionId: String,
    val label: String,
    val description: String? = null,
)
