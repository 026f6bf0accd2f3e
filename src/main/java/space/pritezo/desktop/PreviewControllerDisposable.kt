/*
 * Disposes the saved-file preview controller when the Compose effect that holds this result is
 * disposed.
 */
package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewControllerDisposable(
    private val controller: DesktopSavedFilePreviewController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.dispose()
    }
}
