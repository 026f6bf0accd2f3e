package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Closes the handoff runtime when the Compose effect is disposed. */
internal class DesktopLiveHandoffRuntimeDisposer(
    private val runtime: DesktopLiveHandoffRuntime,
) : DisposableEffectResult {
    /**
     * The handoff is closed when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        runtime.closeHandoff()
    }
}
