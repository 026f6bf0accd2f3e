/*
 * Draws the top of a desktop conversation: a header with the buddy's name and origin icon, an
 * animated relationship label, an optional saved-files toggle, today's date and a background
 * picker, plus a faded divider and a live handoff prompt. DesktopRelationshipHeader composes the
 * private pieces, passing its compact flag down to shrink padding, type and controls. The date
 * comes from rememberDesktopWallClock, which holds a LocalDateTime in Compose state and replaces
 * it after sleeping until the next wake hour or midnight. The picker keeps its own open flag and
 * reports a choice only when it differs from the current one, and the handoff prompt draws nothing
 * unless a handoff exists and can be opened.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import space.pritezo.app.data.BuddyThreadSummary
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.app.ui.handoff.LiveHandoffCopy

/**
 * The slide offset is the label's full height divided by this: with a 30-pixel-tall label, the new
 * text starts 10 pixels below and the old text leaves 10 pixels upward.
 */
private const val STATUS_SLIDE_DIVISOR = 3
/**
 * Entry is longer than exit (320 ms against 220 ms), so the outgoing label is gone before the
 * incoming one settles.
 */
private const val RELATIONSHIP_STATUS_ENTER_DURATION_MILLIS = 320
private const val RELATIONSHIP_STATUS_EXIT_DURATION_MILLIS = 220

/**
 * Puts identity and status on the left and the controls on the right, bottom-aligned so the two
 * sides share a baseline edge.
 */
@Composable
fun DesktopRelationshipHeader(
    buddyName: String,
    thread: BuddyThreadSummary?,
    liveStatus: DesktopLiveStatus,
    compact: Boolean,
    threadAppearance: ThreadAppearance,
    onThreadAppearanceChange: (ThreadAppearance) -> Unit,
    onToggleSavedFiles: (() -> Unit)? = null,
    savedFilesExpanded: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Compact mode swaps both the top and bottom padding for smaller spacing tokens.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                top = if (compact) {
                    VxbeDesktopSpacing.section
                } else {
                    VxbeDesktopSpacing.canvas
                },
                bottom = if (compact) {
                    VxbeDesktopSpacing.contentInset
                } else {
                    VxbeDesktopSpacing.comfortable
                },
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro)) {
            DesktopRelationshipIdentity(
                buddyName = buddyName,
                thread = thread,
                compact = compact,
            )
            DesktopRelationshipStatus(
                relationshipLabel = liveStatus.relationshipLabel,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The saved-files button appears only when a toggle callback is given;
            // savedFilesExpanded changes nothing but its label.
            if (onToggleSavedFiles != null) {
                VxbeTextButton(onClick = onToggleSavedFiles) {
                    Text(if (savedFilesExpanded) "Hide files" else "Saved files")
                }
            }
            DesktopRelationshipControls(
                threadAppearance = threadAppearance,
                onThreadAppearanceChange = onThreadAppearanceChange,
                compact = compact,
            )
        }
    }
}

@Composable
private fun DesktopRelationshipIdentity(
    buddyName: String,
    thread: BuddyThreadSummary?,
    compact: Boolean,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
    ) {
        // A null thread shows no icon; otherwise the origin line text also serves as the icon's
        // content description.
        thread?.let(::desktopThreadOriginLine)?.let {
            Icon(
                imageVector = desktopThreadIcon(thread),
                contentDescription = it,
                modifier = Modifier.size(17.dp),
                tint = MaterialTheme.colorScheme.secondary,
            )
        }
        Text(
            text = buddyName,
            style = if (compact) {
                MaterialTheme.typography.headlineSmall
            } else {
                MaterialTheme.typography.displaySmall
            },
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

@Composable
private fun DesktopRelationshipStatus(
    relationshipLabel: String,
) {
    // Keyed on the label string, so a transition runs only when the text changes, not on every
    // recomposition with the same text.
    AnimatedContent(
        targetState = relationshipLabel,
        label = "Relationship status",
        transitionSpec = {
            (fadeIn(animationSpec = tween(RELATIONSHIP_STATUS_ENTER_DURATION_MILLIS)) +
                slideInVertically(
                    animationSpec = tween(RELATIONSHIP_STATUS_ENTER_DURATION_MILLIS),
                ) { full -> full / STATUS_SLIDE_DIVISOR })
                .togetherWith(
                    fadeOut(
                        animationSpec = tween(RELATIONSHIP_STATUS_EXIT_DURATION_MILLIS),
                    ) + slideOutVertically(
                        animationSpec = tween(RELATIONSHIP_STATUS_EXIT_DURATION_MILLIS),
                    ) { full -> -full / STATUS_SLIDE_DIVISOR },
                )
        },
    ) { label ->
        Text(label)
    }
}

@Composable
private fun DesktopRelationshipControls(
    threadAppearance: ThreadAppearance,
    onThreadAppearanceChange: (ThreadAppearance) -> Unit,
    compact: Boolean,
) {
    // Called with no wake hours, so the clock refreshes only just after midnight, which is enough
    // to roll the date label over.
    val now by rememberDesktopWallClock()
    val dateLabel = desktopRoomDateLabel(now.toLocalDate())
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
    ) {
        // The date is hidden in compact mode, though the clock is still remembered and ticking.
        if (!compact) {
            Text(
                text = dateLabel,
                style = VxbeDesktopType.interfaceMeta,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
            )
        }
        DesktopThreadAppearanceControl(
            selected = threadAppearance,
            onSelect = onThreadAppearanceChange,
        )
    }
}

// Refreshes the current time at the next of the given hours, or at midnight when none is left today.
@Composable
internal fun rememberDesktopWallClock(
    vararg wakeHours: Int,
): State<LocalDateTime> = remember {
    // Remembered, so the first reading survives recomposition; only the loop below replaces it.
    mutableStateOf(LocalDateTime.now())
}.also { state ->
    LaunchedEffect(wakeHours.contentHashCode()) {
        // The effect is keyed on the array's content hash, because a vararg array is new on each
        // call and keying on the array itself would restart the loop every recomposition; a change
        // in the hours still restarts it.
        while (true) {
            val current = LocalDateTime.now()
            val today = current.toLocalDate()
            // Midnight of the next day is the target when no wake hour remains today.
            val fallback = today.plusDays(1L).atStartOfDay()
            // With hours 6 and 18 at 14:30, 06:00 is filtered out as past and 18:00 is chosen; at
            // 19:00 nothing remains and the fallback midnight is used. An hour outside 0 to 23
            // makes atTime throw.
            val next = wakeHours
                .map { hour -> today.atTime(hour, 0) }
                .filter { candidate -> candidate.isAfter(current) }
                .minOrNull() ?: fallback
            // The extra millisecond makes the wake land past the boundary, since toMillis
            // truncates, so the next now() reads the new hour or day rather than a moment before
            // it.
            delay(Duration.between(current, next).toMillis() + 1L)
            // Reads the clock again instead of storing next, so the state holds the actual wake
            // time.
            state.value = LocalDateTime.now()
        }
    }
}

@Composable
internal fun DesktopRoomDivider(modifier: Modifier = Modifier) {
    // The line fades in from transparent at both ends to 11% of the ink color across the middle.
    val ink = MaterialTheme.colorScheme.onBackground
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(VxbeDesktopSpacing.hairline)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color.Transparent,
                        ink.copy(alpha = 0.11f),
                        ink.copy(alpha = 0.11f),
                        Color.Transparent,
                    ),
                ),
            ),
    )
}

@Composable
fun DesktopLiveHandoffPrompt(
    state: LiveHandoffViewState,
    onOpen: (String) -> Unit,
) {
    // Returns before composing anything when there is no handoff or canOpen is false.
    val handoff = state.liveHandoff?.takeIf { state.canOpen } ?: return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VxbeDesktopSpacing.contentInset),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
        border = BorderStroke(
            VxbeDesktopSpacing.hairline,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f),
        ),
    ) {
        Row(
            modifier = Modifier.padding(VxbeDesktopSpacing.contentInset),
            horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.contentInset),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight lets the text column take the leftover width so the button keeps its natural
            // size.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = LiveHandoffCopy.title(handoff),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = LiveHandoffCopy.reasonDetail(handoff),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The error line appears only when the state carries a message.
                state.message?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            VxbeButton(
                onClick = { onOpen(handoff.handoffId) },
            ) {
                Text(LiveHandoffCopy.openAction(handoff))
            }
        }
    }
}

@Composable
private fun DesktopThreadAppearanceControl(
    selected: ThreadAppearance,
    onSelect: (ThreadAppearance) -> Unit,
) {
    // The open flag is local to this control and survives recomposition.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        VxbeTextButton(
            onClick = { open = true },
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
        ) {
            Text(
                text = "Background · ${selected.label}",
                style = VxbeDesktopType.interfaceMeta,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.widthIn(min = 252.dp, max = 328.dp),
        ) {
            // Every ThreadAppearance entry is listed, in declaration order.
            ThreadAppearance.entries.forEach { appearance ->
                DropdownMenuItem(
                    text = {
                        Column(verticalArrangement = Arrangement.Top) {
                            Text(
                                text = appearance.label,
                                style = VxbeDesktopType.interfaceAction,
                            )
                            Text(
                                text = appearance.description,
                                style = VxbeDesktopType.interfaceMeta,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    },
                    onClick = {
                        open = false
                        if (appearance != selected) onSelect(appearance)
                    },
                    leadingIcon = {
                        if (appearance == selected) {
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.secondary,
                            )
                        }
                    },
                )
            }
        }
    }
}
