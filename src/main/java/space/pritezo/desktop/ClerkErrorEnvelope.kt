/*
 * Serializable wrapper holding a list of error details; a missing errors field decodes as an empty
 * list.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
internal data class ClerkErrorEnvelope(
    val errors: List<ClerkErrorDetail> = emptyList(),
)
