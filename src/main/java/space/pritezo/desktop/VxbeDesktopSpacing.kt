/*
 * Holds fixed dp constants, first an ascending gap scale from 1 to 40 dp, then control heights and
 * column widths.
 */
package space.pritezo.desktop

import androidx.compose.ui.unit.dp

object VxbeDesktopSpacing {
    val hairline = 1.dp
    val micro = 4.dp
    val tight = 6.dp
    val controlInset = 10.dp
    val contentInset = 14.dp
    val comfortable = 16.dp
    val section = 20.dp
    val canvas = 24.dp
    val roomy = 32.dp
    val hero = 40.dp

    val controlHeight = 30.dp
    /**
     * 26 dp, four less than controlHeight.
     */
    val compactControlHeight = 26.dp
    val navigationExpandedWidth = 200.dp
    val utilityRailWidth = 300.dp
    val conversationMeasure = 680.dp
}
