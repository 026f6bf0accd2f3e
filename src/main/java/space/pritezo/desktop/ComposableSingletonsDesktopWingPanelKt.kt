/*
 * Keeps two fixed composable lambdas in one object, so every caller passes the same instances: an
 * empty row body, and a body that draws one string as a single ellipsized text line in the
 * surface-variant color and interfaceMeta style, with an AnimatedContentScope receiver for
 * animated content.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * Both lambdas are built once, when the object is first used, and are internal, so only this
 * module can reach them.
 */
object ComposableSingletonsDesktopWingPanel {
    // Empty row content.
    internal val emptyRowLambda: @Composable (RowScope.() -> Unit) = {
    }

    // Single-line, ellipsized text for each animated line.
    internal val animatedLineLambda: @Composable (AnimatedContentScope.(String) -> Unit) =
        { line: String ->
            Text(
                text = line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = VxbeDesktopType.interfaceMeta,
            )
        }
}
