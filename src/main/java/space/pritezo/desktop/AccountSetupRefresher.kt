package space.pritezo.desktop

import kotlinx.coroutines.delay

/**
 * Refreshes account setup every 30 seconds while the setup gate is shown.
 */
internal suspend fun refreshAccountSetupWhileShown(
    renderer: VxbeDesktopAppRenderer,
    setupGateShown: Boolean,
) {
    if (!setupGateShown) return
    while (true) {
        // The first refresh comes 30 seconds after start; cancelling the coroutine ends the loop
        // here.
        delay(SETUP_GATE_REREAD_INTERVAL_MILLIS)
        renderer.experience.refreshAccountSetup()
    }
}
