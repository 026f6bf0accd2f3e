package space.pritezo.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared shell for a wing panel.
 *
 * The chrome around a panel's content (the eyebrow, the optional detail line, an optional close
 * affordance), the content inset, and the spacing between blocks are decided once here, with a
 * hairline rule between the header and the content.
 *
 * A panel adds whatever it needs in [headerTrailing]; the detail line cross-fades as it changes.
 *
 * @param title optional typed content under the eyebrow.
 */
@Composable
internal fun DesktopWingPanel(
    eyebrow: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    close: DesktopPanelClose? = null,
    contentPadding: PaddingValues = DesktopPanel.contentPadding,
    contentSpacing: Dp = VxbeDesktopSpacing.contentInset,
    // Trailing actions run in the header row's RowScope.
    headerTrailing: @Composable RowScope.() -> Unit = {},
    title: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Filling the height gives the weighted content column below a bounded height to share.
    Column(modifier = modifier.fillMaxHeight()) {
        DesktopPanelHeader(eyebrow, detail, close, headerTrailing, title)
        DesktopPanelRule()
        // weight(1f) gives the content all the height left after the header and rule. This relies
        // on the outer column filling the height. The padding comes after fillMaxWidth, so the
        // inset sits inside the full width.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(contentSpacing),
        ) {
            content()
        }
    }
}

/**
 * The header row of a wing panel: eyebrow, optional title and animated detail line, trailing actions
 * and the optional close button.
 */
@Composable
private fun DesktopPanelHeader(
    eyebrow: String,
    detail: String?,
    close: DesktopPanelClose?,
    headerTrailing: @Composable RowScope.() -> Unit,
    title: (@Composable () -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(DesktopPanel.headerPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
    ) {
        // Weighted children are measured after the others. The text column therefore takes only
        // the width left by the trailing actions and close button, which keeps them at the right
        // edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
        ) {
            Text(
                text = eyebrow.uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = EYEBROW_ALPHA),
                style = VxbeDesktopType.sectionLabel,
            )
            title?.invoke()
            detail?.let { changedDetail ->
                val motionEnabled = rememberDesktopAnimationsEnabled()
                // The fade runs only between two non-null details. When detail becomes null this
                // block leaves composition at once, with no fade-out, and the first non-null value
                // appears without a transition. With motion off, snap() swaps the text instantly.
                AnimatedContent(
                    targetState = changedDetail,
                    transitionSpec = {
                        val motion = if (motionEnabled) DesktopMotion.calm<Float>() else snap()
                        fadeIn(motion) togetherWith fadeOut(motion)
                    },
                    label = "Panel detail line",
                ) { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = VxbeDesktopType.interfaceBody) }
            }
        }
        // Trailing actions come before the close button, so the close button always stays
        // rightmost.
        headerTrailing()
        close?.let { DesktopPanelCloseAction(it) }
    }
}

/** The header's close button, sized to the panel's close target. */
@Composable
private fun DesktopPanelCloseAction(close: DesktopPanelClose) {
    IconButton(onClick = close.onClose, modifier = Modifier.size(DesktopPanel.closeTarget)) {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = close.description,
            modifier = Modifier.size(DesktopPanel.closeGlyph),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The full-width hairline separating the header from the content. */
@Composable
fun DesktopPanelRule(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .height(VxbeDesktopSpacing.hairline)
            .background(MaterialTheme.colorScheme.outlineVariant),
    )
}

/**
 * Body-size line for the notes and errors that fill panel bodies; tinted as an error when [isError].
 */
@Composable
fun DesktopPanelNote(text: String, modifier: Modifier = Modifier, isError: Boolean = false) {
    Text(
        text = text,
        modifier = modifier,
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = VxbeDesktopType.interfaceBody,
    )
}

/**
 * Shimmering text bars shown in place of a panel's first page.
 *
 * A compact set of ragged text bars; one shimmer brush serves every bar.
 */
@Composable
fun DesktopPanelPagePlaceholder(modifier: Modifier = Modifier) {
    val motionEnabled = rememberDesktopAnimationsEnabled()
    val brush = desktopShimmerBrush(
        baseColor = MaterialTheme.colorScheme.surfaceVariant,
        highlightColor = MaterialTheme.colorScheme.surface,
        enabled = motionEnabled,
    )
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight)) {
        // Each bar is a fraction of the column width, which makes the right edges ragged. At 400dp
        // wide, 0.94 gives 376dp and 0.46 gives 184dp. There is one bar per entry, six in all.
        PLACEHOLDER_LINE_FRACTIONS.forEach { fraction ->
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(PLACEHOLDER_LINE_HEIGHT)
                    .background(brush, VxbeDesktopShapes.compactControl),
            )
        }
    }
}

/**
 * A typed title inside the wing header, ellipsized after [maxLines] lines.
 */
@Composable
fun DesktopPanelTitle(text: String, maxLines: Int = 1) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * This dims the eyebrow below the detail line, which uses onSurfaceVariant at full alpha.
 */
private const val EYEBROW_ALPHA = 0.72f

private val PLACEHOLDER_LINE_FRACTIONS = listOf(0.88f, 0.72f, 0.94f, 0.46f, 0.81f, 0.67f)

private val PLACEHOLDER_LINE_HEIGHT = 9.dp
