/*
 * Exposes starting the browser sign-in as a no-argument callback.
 */
package space.pritezo.desktop

internal class SignInWithBrowserAction(
    private val authController: DesktopClerkAuthController,
) : () -> Unit {
    override fun invoke() {
        authController.signInWithBrowser()
    }
}
