/*
 * Wraps cancelling the browser sign-in as a no-argument callback.
 */
package space.pritezo.desktop

internal class CancelBrowserSignInAction(
    private val authController: DesktopClerkAuthController,
) : () -> Unit {
    override fun invoke() {
        authController.cancelBrowserSignIn()
    }
}
