/*
 * Wraps the shared scale and pan states as a no-argument function, so invoking it passes both to
 * resetView.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DesktopExpandedThreadImageOverlayResetAction(
    private val scale: MutableFloatState,
    private val panOffset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        resetView(scale, panOffset)
    }
}
