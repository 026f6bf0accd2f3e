/*
 * Pairs an entryId with a status string; decoding requires both fields, since neither has a
 * default.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMemoryResponseDto(
    val entryId: String,
    val status: String,
)
