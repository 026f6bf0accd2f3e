/*
 * Serializable identity with display name, context version and revision, all required because none
 * has a default.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class BuddyIdentityDto(
    val displayName: String,
    val contextVersion: String,
    val revision: String,
)
