/*
 * Serializable record of one requirement: three required strings plus an optional summary and
 * optional payloads for input, connection, sign-in or secret-share release.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable
import space.pritezo.app.api.dto.SecretShareReleaseRequestDto

/**
 * Decoding fails if resolutionAction, label or status is missing; the other fields may be absent
 * and then become null.
 */
@Serializable
data class NeedsYouRequirementDto(
    val resolutionAction: String,
    val label: String,
    val status: String,
    val detailSummary: String? = null,
    val input: NeedsYouTypedInputDto? = null,
    val connection: NeedsYouConnectionRequirementDto? = null,
    val mcpSignIn: NeedsYouMcpSignInRequirementDto? = null,
    val secretShareRelease: SecretShareReleaseRequestDto? = null,
)
