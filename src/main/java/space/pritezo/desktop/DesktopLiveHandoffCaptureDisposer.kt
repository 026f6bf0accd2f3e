package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

/** 在 Compose 效果被释放时释放截屏保护。 */
class DesktopLiveHandoffCaptureDisposer(
    private val captureProtection: DesktopLiveHandoffCaptureProtection,
) : DisposableEffectResult {
    /**
     * Capture protection lasts only while the effect stays in composition.
     */
    override fun dispose() {
        captureProtection.release()
    }
}
