/*
 * Plain value holder with three required strings: provider key, display label and a resolution
 * reference.
 */
package space.pritezo.app.data

data class CheckInConnectionRequirementModel(
    val providerKey: String,
    val providerLabel: String,
    val resolutionReference: String
)
