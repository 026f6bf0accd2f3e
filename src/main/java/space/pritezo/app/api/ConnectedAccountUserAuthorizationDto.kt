/*
 * Serializable authorization payload: a method, an optional URL or session token, and a required
 * expiry string.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ConnectedAccountUserAuthorizationDto(
    val method: String,
    val authorizationUrl: String? = null,
    val connectSessionToken: String? = null,
    val expiresAt: String,
)
