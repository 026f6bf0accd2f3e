package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

/** 在 Compose 效果被释放时关闭交接运行时。 */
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
