/*
 * Serializable wrapper holding one BuddyIdentityDto, encoded under the property name buddy.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBuddyIdentityResponseDto(
    val buddy: BuddyIdentityDto,
)
