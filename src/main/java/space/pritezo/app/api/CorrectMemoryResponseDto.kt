/*
 * Serializable result pairing a memory entry's id with a status string.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CorrectMemoryResponseDto(val entryId: String, val status: String)
