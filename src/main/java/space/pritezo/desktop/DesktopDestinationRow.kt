/*
 * Draws one clickable desktop navigation entry from an AgentTab's icon and label. Content picks
 * colors from the selected flag, animating only the background. It wraps Layout in a Surface that
 * owns the click and the selected semantics. Layout places the icon and, unless compact, a label
 * through Label. In compact mode the label moves into the icon's content description, so it is
 * still announced.
 */
package space.pritezo.desktop

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import space.pritezo.app.ui.navigation.AgentTab

internal object DesktopDestinationRow {
    @Composable
    fun Content(
        compact: Boolean,
        destination: AgentTab,
        selected: Boolean,
        onClick: () -> Unit,
    ) {
        // The fill fades in or out when selection changes instead of snapping; unselected rows use
        // Transparent, so the parent's background shows through.
        val background by animateColorAsState(
            targetValue = if (selected) {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.62f)
            } else {
                Color.Transparent
            },
        )
        // The foreground is not animated, so icon and text color switch at once while the
        // background still fades.
        val foreground = if (selected) {
            MaterialTheme.colorScheme.onSurface
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }

        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { this.selected = selected },
            color = background,
            contentColor = foreground,
            shape = VxbeDesktopShapes.navigationItem,
        ) {
            Layout(compact = compact, destination = destination)
        }
    }

    @Composable
    private fun Layout(
        compact: Boolean,
        destination: AgentTab,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = VxbeDesktopSpacing.controlInset,
                    vertical = VxbeDesktopSpacing.tight,
                ),
            horizontalArrangement = if (compact) Arrangement.Center else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = destination.desktopIcon,
                contentDescription = if (compact) destination.label else null,
                modifier = Modifier.size(20.dp),
            )
            Label(visible = !compact, destination = destination)
        }
    }

    @Composable
    private fun RowScope.Label(
        visible: Boolean,
        destination: AgentTab,
    ) {
        // Returning early also drops the spacer, so a compact row has no gap after the icon.
        if (!visible) return

        Spacer(Modifier.width(VxbeDesktopSpacing.controlInset))
        Text(
            text = destination.label,
            style = VxbeDesktopType.navigationLabel,
        )
    }
}
