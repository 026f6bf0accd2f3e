/*
 * Serializable sign-in requirement holding a display name, an origin and a reference; each field
 * is required and non-null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class NeedsYouMcpSignInRequirementDto(
    val displayName: String,
    val origin: String,
    val signInReference: String,
)
