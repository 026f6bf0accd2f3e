/*
 * Serializable response that wraps the running action returned after a session stop.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class StopSessionActionResponseDto(
    val action: RunningActionDto,
)
