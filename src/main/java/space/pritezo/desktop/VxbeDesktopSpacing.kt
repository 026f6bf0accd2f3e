package space.pritezo.desktop

import androidx.compose.ui.unit.dp

object VxbeDesktopSpacing {
    val Hairline = 1.dp
    val Micro = 4.dp
    val Tight = 6.dp
    val ControlInset = 10.dp
    val ContentInset = 14.dp
    val Comfortable = 16.dp
    val Section = 20.dp
    val Canvas = 24.dp
    val Roomy = 32.dp
    val Hero = 40.dp

    /**
     * These are component sizes, not gaps. Compact controls are 4 dp shorter, 26 vs 30.
     */
    val ControlHeight = 30.dp
    val CompactControlHeight = 26.dp
    val NavigationExpandedWidth = 200.dp
    val UtilityRailWidth = 300.dp
    val ConversationMeasure = 680.dp
}
