/*
 * Plain value holder with three required strings: display name, origin and a sign-in reference.
 */
package space.pritezo.app.data

data class CheckInMcpSignInRequirementModel(
    val displayName: String,
    val origin: String,
    val signInReference: String
)
