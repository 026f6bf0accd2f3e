package space.pritezo.desktop

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Picks the wing's occupant in priority order. Working notes only take the
 * wing on non-compact layouts; with nothing open the wing has no occupant.
 */
internal fun desktopWingOccupant(
    liveHandoffOpen: Boolean,
    personBrowserOpen: Boolean,
    savedFilePreviewOpen: Boolean,
    editableArtifactEditorOpen: Boolean,
    workingNotesAvailable: Boolean,
    compact: Boolean,
): DesktopWingOccupant? = when {
    // Earlier branches win: a live handoff displaces every other occupant.
    liveHandoffOpen -> DesktopWingOccupant.Browser
    personBrowserOpen -> DesktopWingOccupant.PersonBrowser
    savedFilePreviewOpen -> DesktopWingOccupant.SavedFile
    editableArtifactEditorOpen -> DesktopWingOccupant.Document
    // Compact layouts exclude only working notes. The other occupants still take the wing there.
    workingNotesAvailable && !compact -> DesktopWingOccupant.WorkingNotes
    else -> null
}

/**
 * The inspector as a *wing*: a slide-out panel that appears beside the
 * conversation.
 *
 * The wing is content-agnostic. Callers supply an occupant and a
 * content lambda; the wing owns only the slot's seat — its width
 * animation and the separator hairline where the wing meets the
 * conversation. The occupant decides what is inside.
 *
 * Until enough of the wing shows, its content is hidden and pinned
 * `inert`, so nothing inside can take focus or receive input.
 */
@Composable
internal fun DesktopWing(
    occupant: DesktopWingOccupant?,
    availableWidth: Dp,
    compact: Boolean,
    animationsEnabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (DesktopWingOccupant) -> Unit,
) {
    // With no occupant the target is zero, so the wing animates closed.
    val targetWidth = occupant
        ?.widthFor(availableWidth, compact = compact)
        ?: 0.dp
    val width by animateDpAsState(
        targetValue = targetWidth,
        animationSpec = desktopWingWidthSpec(animationsEnabled),
        label = "Desktop wing width",
    )
    // Returns only once the wing is fully collapsed with no occupant, so a closing wing keeps
    // composing while it animates down to zero instead of vanishing at once.
    if (width <= 0.dp && occupant == null) return
    Row(
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .clipToBounds()
            .background(MaterialTheme.colorScheme.surface),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Separator hairline where the wing meets the conversation.
        Box(
            Modifier
                .width(VxbeDesktopSpacing.hairline)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.outlineVariant),
        )
        // This is measured against the animating width minus the hairline, so the occupant is laid
        // out narrower on each frame while opening. The row's clipToBounds cuts off any overflow.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            if (occupant != null) {
                // For example, with a 400dp target the content appears once the animated width
                // reaches 240dp.
                val revealed = desktopWingContentRevealed(
                    width = width,
                    targetWidth = targetWidth,
                    animationsEnabled = animationsEnabled,
                )
                // Content stays composed while hidden, so its state survives the reveal. Alpha
                // only stops it from drawing.
                Box(
                    modifier = Modifier
                        // Invisible and inert until enough of the wing has opened.
                        .alpha(if (revealed) 1f else 0f)
                        .then(inertWhileHidden(revealed)),
                ) {
                    content(occupant)
                }
            }
        }
    }
}

/**
 * Fraction of the target width that must show before the wing's content is revealed.
 */
private const val WingContentRevealFraction = 0.6f

/**
 * True once enough of the wing shows for its content to be read and used.
 * Always true with animations off.
 */
internal fun desktopWingContentRevealed(
    width: Dp,
    targetWidth: Dp,
    animationsEnabled: Boolean,
): Boolean = !animationsEnabled || width >= targetWidth * WingContentRevealFraction

/**
 * Keeps a hidden panel from taking focus, exposing semantics, or receiving
 * pointer input.
 */
fun inertWhileHidden(revealed: Boolean): Modifier =
    if (revealed) {
        Modifier
    } else {
        Modifier
            .focusProperties { canFocus = false }
            .clearAndSetSemantics {}
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // Consuming every change in the Initial pass stops children from seeing
                        // taps or drags. The loop ends only when the modifier leaves composition
                        // and its coroutine is cancelled.
                        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                    }
                }
            }
    }
