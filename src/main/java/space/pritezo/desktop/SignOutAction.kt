/*
 * Exposes signing out through the auth controller as a no-argument callback.
 */
package space.pritezo.desktop

internal class SignOutAction(
    private val authController: DesktopClerkAuthController,
) : () -> Unit {
    override fun invoke() {
        authController.signOut()
    }
}
