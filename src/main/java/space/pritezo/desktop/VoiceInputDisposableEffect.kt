/*
 * Compose effect cleanup that disposes the voice input controller when the effect leaves
 * composition.
 */
package space.pritezo.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class VoiceInputDisposableEffect(
    private val controller: DesktopVoiceInputController
) : DisposableEffectResult {
    override fun dispose() {
        controller.dispose()
    }
}
