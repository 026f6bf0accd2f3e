/*
 * Serializable response that pairs a live handoff projection with a view grant.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class MintLiveHandoffViewResponseDto(
    val liveHandoff: LiveHandoffProjectionDto,
    val grant: LiveHandoffViewGrantDto,
)
