package space.pritezo.desktop

import kotlinx.serialization.Serializable

/**
 * Response body of the form `{ "response": ..., "client": ... }`, where `response`
 * holds the typed payload.
 */
@Serializable
internal data class ClerkEnvelope<T>(
    val response: T,
    val client: ClerkClient? = null,
)
