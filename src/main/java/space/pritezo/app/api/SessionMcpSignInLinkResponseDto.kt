package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Only state must be present; url and expiresAt decode as null when absent.
 */
@Serializable
/**
 * Represents the Session Mcp Sign In Link Response API contract.
 */
data class SessionMcpSignInLinkResponseDto(
    val state: String,
    val url: String? = null,
    val expiresAt: String? = null,
) {
    // Leaves url and expiresAt out of the string form.
    override fun toString(): String = "SessionMcpSignInLinkResponseDto(state=$state)"
}
