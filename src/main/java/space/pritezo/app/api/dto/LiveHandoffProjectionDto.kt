/*
 * Carries one handoff's fields as plain strings, serializable with kotlinx.serialization.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

/**
 * Only checkInId has a default, so decoding succeeds when that key is absent and fails for any
 * other missing field.
 */
@Serializable
data class LiveHandoffProjectionDto(
    val handoffId: String,
    val surface: String,
    val reason: String,
    val mode: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val checkInId: String? = null
)
