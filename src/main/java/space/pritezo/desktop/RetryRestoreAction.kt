/*
 * Wraps the auth controller's restore retry as a no-argument callback.
 */
package space.pritezo.desktop

internal class RetryRestoreAction(
    private val authController: DesktopClerkAuthController,
) : () -> Unit {
    override fun invoke() {
        authController.retryRestore()
    }
}
