/*
 * Carries text for the signed-out screen, which is only its sign-in title.
 */
package space.pritezo.app.auth

data class AuthSignedOutCopy(
    val signInTitle: String,
)
