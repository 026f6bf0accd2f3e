/*
 * Wraps an account setup refresh as a no-argument function that forwards to the experience.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.state.AgentExperience

private class RefreshAccountSetupAction(
    private val experience: AgentExperience,
) : () -> Unit {
    override fun invoke() {
        experience.refreshAccountSetup()
    }
}
