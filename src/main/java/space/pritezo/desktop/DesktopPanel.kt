package space.pritezo.desktop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared paddings and sizes for panel surfaces. */
internal object DesktopPanel {
    /**
     * The end side uses the tighter inset instead of contentInset.
     */
    val HeaderPadding = PaddingValues(
        start = VxbeDesktopSpacing.contentInset,
        top = VxbeDesktopSpacing.contentInset,
        end = VxbeDesktopSpacing.tight,
        bottom = VxbeDesktopSpacing.controlInset,
    )
    val ContentPadding = PaddingValues(VxbeDesktopSpacing.contentInset)
    val NoContentPadding = PaddingValues(0.dp)
    /**
     * The 16dp close glyph sits inside this 26dp target.
     */
    val CloseTarget: Dp = 26.dp
    val CloseGlyph: Dp = 16.dp
}
