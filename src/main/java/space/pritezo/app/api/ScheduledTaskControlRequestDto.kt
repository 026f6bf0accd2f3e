/*
 * Serializable control request: a required action string, plus an optional reason and client
 * context.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ScheduledTaskControlRequestDto(
    val action: String,
    val reason: String? = null,
    val clientContext: TaskClientContextDto? = null,
)
