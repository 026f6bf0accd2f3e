/*
 * Serializable list of session activity with two optional cursors; absent fields default to an
 * empty list and null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ListSessionActivityResponseDto(
    val activity: List<ActivityItemDto> = emptyList(),
    val nextCursor: String? = null,
    val olderCursor: String? = null,
)
