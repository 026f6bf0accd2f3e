package space.pritezo.desktop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/** Padding values for desktop buttons. */
object VxbeDesktopControls {
    /**
     * Vertical padding is zero, so only a horizontal inset of 14dp on each side is set.
     */
    val ButtonPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
    val TextButtonPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
}
