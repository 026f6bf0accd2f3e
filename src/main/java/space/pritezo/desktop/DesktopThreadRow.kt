/*
 * Renders one selectable thread row for the desktop navigation, with a full-width layout and a
 * compact, icon-only layout. Content draws the clickable Surface and its selection styling, then
 * hands off to Layout. Layout computes the meta line once and places the icon, followed by the
 * expanded label unless the row is compact. In compact mode the text is hidden, so the icon's
 * content description carries the title, origin and attention label instead. AttentionLabel is
 * public and draws nothing unless the count is positive.
 */
package space.pritezo.desktop

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.BuddyThreadSummary
import space.pritezo.app.ui.home.HomeScreenCopy

/**
 * Holds no state of its own: every value comes from parameters, except the animated selection
 * colour inside Content.
 */
internal object DesktopThreadRow {

// body: build the row layout with icon, label, and optional attention chip

    @Composable
    fun Content(
        compact: Boolean,
        thread: BuddyThreadSummary,
        selected: Boolean,
        enabled: Boolean,
        onClick: () -> Unit,
    ) {
        // The background fades between transparent and surfaceVariant at 62% alpha instead of
        // jumping when selection changes.
        val selectedColor by animateColorAsState(if (selected) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.62f) else Color.Transparent)
        // Passed as contentColor, so the icon and title inherit it. The meta line and attention
        // label set their own colours and are unaffected.
        val fg = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { this.selected = selected },
            enabled = enabled,
            shape = VxbeDesktopShapes.navigationItem,
            color = selectedColor,
            contentColor = fg,
        ) {
            Layout(compact = compact, thread = thread)
        }
    }

// state: pick the display layout and trailing metadata from the thread summary

    @Composable
    private fun Layout(
        compact: Boolean,
        thread: BuddyThreadSummary,
    ) {
        // Only the expanded label uses this value. When it is null, the second text line is left
        // out.
        val metaLine = desktopThreadMetaLine(thread)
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
            ThreadIcon(compact = compact, thread = thread)
            // Always called; it returns at once when the row is compact.
            ExpandedLabel(visible = !compact, thread = thread, metaLine = metaLine)
        }
    }

// component: render the leading icon for the thread row

    @Composable
    private fun ThreadIcon(
        compact: Boolean,
        thread: BuddyThreadSummary,
    ) {
        Icon(
            imageVector = desktopThreadIcon(thread),
            contentDescription = compactDescription(compact = compact, thread = thread),
            modifier = Modifier.size(18.dp),
        )
    }

// logic: describe the thread row for compact mode using thread title, origin and attention label

    private fun compactDescription(
        compact: Boolean,
        thread: BuddyThreadSummary,
    ): String? {
        // In expanded mode the visible title already names the row, so the icon gets no
        // description.
        if (!compact) {
            return null
        }
        // takeIf drops the label for counts of zero or below. For example, title "Plan", no origin
        // and a count of 2 gives "Plan" followed by ". " and the label for 2.
        val attention = HomeScreenCopy.threadAttentionLabel(thread.session.needsYouCount)
            .takeIf { thread.session.needsYouCount > 0 }
        // listOfNotNull skips a null origin or attention entry, so no empty segments or doubled
        // separators appear.
        return listOfNotNull(thread.session.title, desktopThreadOriginLine(thread), attention)
            .joinToString(". ")
    }

// widget: render the labels, indicator, and metadata in the expanded row state

    @Composable
    private fun RowScope.ExpandedLabel(
        visible: Boolean,
        thread: BuddyThreadSummary,
        metaLine: String?,
    ) {
        if (!visible) {
            return
        }
        Spacer(Modifier.width(VxbeDesktopSpacing.controlInset))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = thread.session.title,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = VxbeDesktopType.navigationLabel,
                )
                AttentionLabel(needsYouCount = thread.session.needsYouCount)
            }
            if (metaLine != null) {
                Text(
                    text = metaLine,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = VxbeDesktopType.interfaceMeta,
                )
            }
        }
    }

// component: draw a compact attention glyph beside row labels when the session needs user input

    @Composable
    fun AttentionLabel(needsYouCount: Int) {
        // Nothing is drawn for counts of zero or below, spacers included, so the title keeps the
        // full width.
        if (needsYouCount <= 0) {
            return
        }
        Spacer(Modifier.width(VxbeDesktopSpacing.tight))
        // A 6dp dot in the secondary colour, matching the text beside it.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(
                    color = MaterialTheme.colorScheme.secondary,
                    shape = CircleShape,
                ),
        )
        Spacer(Modifier.width(VxbeDesktopSpacing.micro))
        Text(
            text = HomeScreenCopy.threadAttentionLabel(needsYouCount),
            color = MaterialTheme.colorScheme.secondary,
            style = VxbeDesktopType.interfaceMeta,
        )
    }
}
