/*
 * Serializable stop request naming one session; reason and client context default to null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class StopTaskRequestDto(
    val sessionId: String,
    val reason: String? = null,
    val clientContext: TaskClientContextDto? = null,
)
