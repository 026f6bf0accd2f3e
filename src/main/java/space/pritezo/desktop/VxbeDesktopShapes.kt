package space.pritezo.desktop

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

object VxbeDesktopShapes {
    val compactControl = RoundedCornerShape(4.dp)
    val navigationItem = RoundedCornerShape(6.dp)

    /** Large functional surfaces: workspace shells, rail surfaces, and panes. */
    val workSurface = RoundedCornerShape(8.dp)

    /** Message bubbles. */
    val message = RoundedCornerShape(8.dp)
    /**
     * The bottom-start corner is cut to 3 dp. userMessage mirrors this at bottom-end.
     */
    val buddyMessage = RoundedCornerShape(
        topStart = 8.dp,
        topEnd = 8.dp,
        bottomEnd = 8.dp,
        bottomStart = 3.dp,
    )
    val userMessage = RoundedCornerShape(
        topStart = 8.dp,
        topEnd = 8.dp,
        bottomEnd = 3.dp,
        bottomStart = 8.dp,
    )
    val composer = RoundedCornerShape(10.dp)
    val dialog = RoundedCornerShape(12.dp)
    /**
     * Maps these shapes onto Material3's size tokens, growing from 4 dp at extraSmall to 12 dp at
     * extraLarge.
     */
    internal val material = Shapes(
        extraSmall = compactControl,
        small = navigationItem,
        medium = workSurface,
        large = composer,
        extraLarge = dialog,
    )
}
