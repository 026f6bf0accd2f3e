/*
 * Immutable description of one check-in requirement, with an optional exact-value input and
 * optional connection, MCP sign-in or secret-share-release details.
 */
package space.pritezo.app.data

data class CheckInRequirementModel(
    val resolutionAction: String,
    val label: String,
    val status: String,
    val detailSummary: String?,
    val input: CheckInExactValueInputModel?,
    val connection: CheckInConnectionRequirementModel? = null,
    val mcpSignIn: CheckInMcpSignInRequirementModel? = null,
    val secretShareRelease: SecretShareReleaseRequestModel? = null,
)
