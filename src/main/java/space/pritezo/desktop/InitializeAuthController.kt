/*
 * Runs the auth controller's initialize step from a suspending caller.
 */
package space.pritezo.desktop

internal suspend fun initializeAuthController(authController: DesktopClerkAuthController) {
    authController.initialize()
}
