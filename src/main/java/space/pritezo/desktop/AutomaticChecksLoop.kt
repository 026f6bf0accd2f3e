/*
 * Calls checkNow once after the initial delay, then again after every interval.
 */
package space.pritezo.desktop

import kotlinx.coroutines.delay

internal class AutomaticChecksLoop(
    private val initialDelayMs: Long,
    private val manager: DesktopUpdateManager,
    private val intervalMs: Long,
) {
    suspend operator fun invoke() {
        delay(initialDelayMs)
        manager.checkNow()
        // Ends only when the coroutine is cancelled or checkNow throws.
        while (true) {
            delay(intervalMs)
            manager.checkNow()
        }
    }
}
