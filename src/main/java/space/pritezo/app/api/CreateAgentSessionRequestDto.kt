/*
 * Serializable request body; title and client context may be omitted, defaulting to null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateAgentSessionRequestDto(
    val title: String? = null,
    val clientContext: TaskClientContextDto? = null,
)
