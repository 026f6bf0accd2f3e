/*
 * Serializable reply whose single flag says whether the text channel was disconnected.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DisconnectTextChannelResponseDto(
    val disconnected: Boolean,
)
