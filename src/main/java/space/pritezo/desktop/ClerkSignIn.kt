/*
 * Holds a serializable sign-in's id, status and created_session_id, which defaults to null when
 * the field is absent.
 */
package space.pritezo.desktop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ClerkSignIn(
    val id: String,
    val status: String,
    @SerialName("created_session_id") val createdSessionId: String? = null,
)
