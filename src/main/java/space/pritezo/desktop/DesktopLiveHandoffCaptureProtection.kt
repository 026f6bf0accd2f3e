/*
 * Pairs a one-time release action, guarded across threads, with whether protection took effect.
 */
package space.pritezo.desktop

import java.util.concurrent.atomic.AtomicBoolean

class DesktopLiveHandoffCaptureProtection(
    val active: Boolean,
    private val releaseProtection: () -> Unit,
) {
    private val released = AtomicBoolean(false)

    fun release() {
        if (released.compareAndSet(false, true)) {
            releaseProtection()
        }
    }
}
