package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Releases the capture protection when the Compose effect is disposed. */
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
