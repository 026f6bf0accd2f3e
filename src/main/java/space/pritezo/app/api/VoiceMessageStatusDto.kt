/*
 * Serializable payload whose only field is a state held as a plain String.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class VoiceMessageStatusDto(
    val state: String,
)
