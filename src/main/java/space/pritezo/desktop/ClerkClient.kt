/*
 * Serializable client record; missing fields decode to a null id and no sessions.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
internal data class ClerkClient(
    val id: String? = null,
    val sessions: List<ClerkSession> = emptyList(),
)
