/*
 * Holds one shared composable that shows the animated target string as a label, in the theme's
 * muted body text style.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val conversationChromeLabel: @Composable AnimatedContentScope.(String) -> Unit = { label: String ->
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = VxbeDesktopType.interfaceBody,
        )
    }
