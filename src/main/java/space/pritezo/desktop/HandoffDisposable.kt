/*
 * On Compose effect disposal, closes the live handoff in both the renderer's runtime and its
 * experience, but only if a handoff id was mounted; null means nothing.
 */
package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class HandoffDisposable(
    private val mountedHandoffId: String?,
    private val renderer: VxbeDesktopAppRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        if (mountedHandoffId != null) {
            renderer.liveHandoffRuntime.closeHandoff()
            renderer.experience.closeLiveHandoff()
        }
    }
}
