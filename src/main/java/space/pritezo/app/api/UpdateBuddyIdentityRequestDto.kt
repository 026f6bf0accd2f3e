/*
 * Serializable request body carrying only a new display name for Buddy.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBuddyIdentityRequestDto(
    val displayName: String,
)
