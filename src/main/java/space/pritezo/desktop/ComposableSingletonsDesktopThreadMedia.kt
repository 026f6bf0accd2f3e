/*
 * Holds the composable UI fragments for desktop thread media (a play icon, a close icon, a loading
 * indicator, and Reset and Try again labels) as properties of a single object. Each lambda is
 * created once and reused, so callers that pass one as slot content get the same instance on every
 * recomposition. The lambdas hold no state and can be used in any order.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("unused", "ktlint:standard:backing-property-naming")
internal object ComposableSingletonsDesktopThreadMedia {
    /**
     * Same content as tryAgainLambda. They are kept as separate properties, so changing one
     * label leaves the other unchanged.
     */
    val tryAgainLambda2: @Composable RowScope.() -> Unit = { Text("Try again") }

    /**
     * The 14dp padding on each side of the 30dp icon gives a 58dp square (14 + 30 + 14).
     */
    val playIconLambda: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Rounded.PlayArrow, "Play video", Modifier.padding(14.dp).size(30.dp), Color.White)
        }

    /**
     * The text is tinted white instead of using the theme's content color.
     */
    val resetLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Reset", color = Color.White)
        }

    /**
     * The icon has no size modifier, so it is drawn at Icon's default size, tinted white.
     */
    val closeMediaIconLambda: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "Close media",
                tint = Color.White
            )
        }

    /**
     * Shows a 28dp spinner with a 2dp stroke and a small caption 10dp below it, centered inside
     * 22dp of padding.
     */
    val loadingLambda: @Composable () -> Unit =
        @Composable {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
                Text(
                    "Loading shared media...",
                    modifier = Modifier.padding(top = 10.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

    /**
     * The RowScope receiver means this can only be invoked where a RowScope is in scope.
     */
    val tryAgainLambda: @Composable RowScope.() -> Unit = { Text("Try again") }
}
