/*
 * Chooses the width of a wing panel from the kind of content it holds.
 */
package space.pritezo.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal enum class DesktopWingOccupant {
    Browser,
    PersonBrowser,
    SavedFile,
    Document,
    WorkingNotes,
    ;

    fun widthFor(
        availableWidth: Dp,
        compact: Boolean,
    ): Dp {
        return when (this) {
            // Takes a fraction of the available width and clamps it: 1200dp × 0.48 = 576dp is kept
            // as is, while 800dp gives 384dp, which is raised to 420dp.
            Browser,
            PersonBrowser,
            ->
                (availableWidth * BROWSER_WIDTH_FRACTION)
                    .coerceIn(BROWSER_MIN_WIDTH, BROWSER_MAX_WIDTH)
            // A fixed width that ignores availableWidth.
            SavedFile ->
                if (compact) SAVED_FILE_COMPACT_WIDTH else SAVED_FILE_WIDTH
            // Uses the same scheme with its own bounds: 2000dp × 0.44 = 880dp is cut to 680dp.
            Document ->
                (availableWidth * DOCUMENT_WIDTH_FRACTION)
                    .coerceIn(DOCUMENT_MIN_WIDTH, DOCUMENT_MAX_WIDTH)
            WorkingNotes -> VxbeDesktopSpacing.utilityRailWidth
        }
    }

    private companion object {
        const val BROWSER_WIDTH_FRACTION = 0.48f
        val BROWSER_MIN_WIDTH = 420.dp
        val BROWSER_MAX_WIDTH = 760.dp
        val SAVED_FILE_WIDTH = 380.dp
        val SAVED_FILE_COMPACT_WIDTH = 320.dp
        const val DOCUMENT_WIDTH_FRACTION = 0.44f
        val DOCUMENT_MIN_WIDTH = 400.dp
        val DOCUMENT_MAX_WIDTH = 680.dp
    }
}
