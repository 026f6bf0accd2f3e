/*
 * Serializable token holder whose accessToken maps to the serial name access_token.
 */
package space.pritezo.desktop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DesktopOAuthToken(
    @SerialName("access_token")
    val accessToken: String,
)
