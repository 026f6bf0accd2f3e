/*
 * Value holder for one check-in, with its ids, status, prompt and option list.
 */
package space.pritezo.app.data

data class CheckInModel(
    val checkInId: String,
    val actionId: String,
    val status: DomainCheckInStatus,
    val prompt: String,
    val options: List<CheckInOptionModel>,
    val requirements: List<CheckInRequirementModel> = emptyList(),
    val shareRelease: SecretShareReleaseRequestModel? = null,
    val staleOrClosed: Boolean
)
