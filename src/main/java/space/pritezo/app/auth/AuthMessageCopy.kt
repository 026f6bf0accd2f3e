/*
 * Holds one auth screen message: a required headline and an optional second line.
 */
package space.pritezo.app.auth

data class AuthMessageCopy(
    val primary: String,
    val secondary: String? = null,
)
