/*
 * Serializable session record whose id is required, while a missing status decodes as "unknown".
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
internal data class ClerkSession(
    val id: String,
    val status: String = "unknown",
)
