/*
 * Serializable wrapper holding one required buddy identity under the key buddy.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class GetBuddyIdentityResponseDto(
    val buddy: BuddyIdentityDto,
)
