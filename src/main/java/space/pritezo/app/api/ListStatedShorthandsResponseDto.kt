/*
 * Response body carrying a list of public stated shorthands; when the items field is absent,
 * decoding gives an empty list.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ListStatedShorthandsResponseDto(
    val items: List<PublicStatedShorthandDto> = emptyList(),
)
