/*
 * Holds composable lambdas in one object so that each is created once and the same instance is
 * reused wherever it is passed as content. The play icon lambda becomes the content of the
 * placeholder's round Surface. The three text lambdas take a RowScope receiver, so they fit slots
 * whose content runs inside a row.
 */
package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsDesktopYouTubePlayer {
    /**
     * A padding of 14 dp around a 30 dp icon gives a 58 dp square, which the Surface's 999 dp
     * corner radius rounds into a circle.
     */
    @JvmField
    val playIconLambda: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = "Play YouTube video", modifier = Modifier.padding(14.dp).size(30.dp), tint = Color.White) }

    // Placeholder shown before the video starts: a round play button above a caption
    @JvmField
    val placeholderLambda: @Composable () -> Unit = { Box(modifier = Modifier.fillMaxSize().background(DesktopYouTubePlaceholderColor), contentAlignment = Alignment.Center) { Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { Surface(shape = RoundedCornerShape(999.dp), color = Color.Black.copy(alpha = 0.58f), content = playIconLambda); Text(text = "Play YouTube video", color = Color.White) } } }

    /**
     * This only draws the label, so the action on click is set by whichever slot it is passed to.
     */
    @JvmField
    val tryAgainLambda: @Composable RowScope.() -> Unit = { Text(text = "Try again") }

    @JvmField
    val closeVideoLambda: @Composable RowScope.() -> Unit = { Text(text = "Close video") }

    /**
     * Shows the same text as closeVideoLambda, but it is a separate lambda instance.
     */
    @JvmField
    val closeVideoLambda2: @Composable RowScope.() -> Unit = { Text(text = "Close video") }
}
