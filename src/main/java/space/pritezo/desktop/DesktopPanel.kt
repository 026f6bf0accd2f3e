/*
 * Panel insets taken from VxbeDesktopSpacing, plus sizes for the close button.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared paddings and sizes for panel surfaces. */
internal object DesktopPanel {
    /**
     * Unlike the uniform content inset, it uses a tight end inset and the control inset at the
     * bottom.
     */
    val headerPadding = PaddingValues(
        start = VxbeDesktopSpacing.contentInset,
        top = VxbeDesktopSpacing.contentInset,
        end = VxbeDesktopSpacing.tight,
        bottom = VxbeDesktopSpacing.controlInset,
    )
    val contentPadding = PaddingValues(VxbeDesktopSpacing.contentInset)
    val noContentPadding = PaddingValues(0.dp)
    /**
     * Close hit target, 10 dp larger than its 16 dp glyph.
     */
    val closeTarget: Dp = 26.dp
    val closeGlyph: Dp = 16.dp
}
