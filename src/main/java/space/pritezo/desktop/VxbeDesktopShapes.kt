package space.pritezo.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

object VxbeDesktopShapes {
    val CompactControl = RoundedCornerShape(4.dp)
    val NavigationItem = RoundedCornerShape(6.dp)

    /** Large functional surfaces: workspace shells, rail surfaces, and panes. */
    val WorkSurface = RoundedCornerShape(8.dp)

    /** Message bubbles. */
    val Message = RoundedCornerShape(8.dp)
    /**
     * The bottom-start corner is cut to 3 dp. UserMessage mirrors this at bottom-end.
     */
    val BuddyMessage = RoundedCornerShape(
        topStart = 8.dp,
        topEnd = 8.dp,
        bottomEnd = 8.dp,
        bottomStart = 3.dp,
    )
    val UserMessage = RoundedCornerShape(
        topStart = 8.dp,
        topEnd = 8.dp,
        bottomEnd = 3.dp,
        bottomStart = 8.dp,
    )
    val Composer = RoundedCornerShape(10.dp)
    val Dialog = RoundedCornerShape(12.dp)
    /**
     * Maps these shapes onto Material3's size tokens, growing from 4 dp at extraSmall to 12 dp at
     * extraLarge.
     */
    internal val Material = Shapes(
        extraSmall = CompactControl,
        small = NavigationItem,
        medium = WorkSurface,
        large = Composer,
        extraLarge = Dialog,
    )
}
