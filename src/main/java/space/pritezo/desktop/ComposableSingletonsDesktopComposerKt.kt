/*
 * Stores two composable lambdas as top-level values, so each is created once and the same instance
 * is reused across recompositions. Each one receives the current target state of an
 * AnimatedContent transition and draws only that state. The first picks the icon, its spoken
 * description and its size from one Boolean. The second sets the guidance text's color from its
 * tone.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Send button icon, switching to a stop icon while Buddy is responding.
internal val composerSendIcon: @Composable AnimatedContentScope.(Boolean) -> Unit = { stopping: Boolean ->
        Icon(
            imageVector = if (stopping) Icons.Rounded.StopCircle else Icons.Rounded.ArrowUpward,
            contentDescription = if (stopping) "Stop Buddy" else "Send",
            modifier = Modifier.size(if (stopping) 21.dp else 22.dp),
        )
    }

// Attachment guidance text, tinted by its tone.
internal val composerAttachmentGuidance: @Composable AnimatedContentScope.(DesktopAttachmentGuidance) -> Unit = { currentGuidance: DesktopAttachmentGuidance ->
        Text(
            text = currentGuidance.text,
            color =
                when (currentGuidance.tone) {
                    // Quiet has the lowest alpha of the four tones (.68), so idle guidance recedes
                    // the most.
                    DesktopAttachmentGuidanceTone.Quiet -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .68f)
                    // Active is the only tone drawn in the theme's secondary color, not a muted
                    // neutral.
                    DesktopAttachmentGuidanceTone.Active -> MaterialTheme.colorScheme.secondary.copy(alpha = .92f)
                    DesktopAttachmentGuidanceTone.Unsupported -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .82f)
                    // Error takes its color from the app's own status palette, not from
                    // MaterialTheme.
                    DesktopAttachmentGuidanceTone.Error -> VxbeDesktopColors.statusNeedsYou.copy(alpha = .84f)
                },
            style = VxbeDesktopType.interfaceMeta,
        )
    }
