/*
 * Shows the progress of a running buddy task in the desktop UI: a status line with elapsed time, a
 * toggle that reveals earlier events, and animated placeholders. DesktopBuddyProgress turns the
 * BuddyTicker into a DesktopBuddyProgressModel and passes it to a header and a collapsible history
 * list. The expansion flag lives in DesktopBuddyProgress and is keyed to the current line, so it
 * resets whenever the status changes. The elapsed label comes from a clock coroutine that
 * refreshes every 30 seconds. Each animated composable reads desktopAnimationsEnabled once and,
 * when it is false, switches to empty transitions or fixed values.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.delay
import space.pritezo.app.ui.model.BuddyTicker
import space.pritezo.app.ui.model.BuddyTickerEvent
import space.pritezo.app.ui.model.buddyTickerElapsedLabel

/**
 * The elapsed label is recomputed only this often, so it can trail the real elapsed time by up to
 * 30 seconds.
 */
private const val TICKER_REFRESH_INTERVAL_MILLIS = 30_000L
/**
 * The incoming status line fades and slides for 340 ms after an 80 ms delay, ending 420 ms after
 * the change, while the old line leaves in 200 ms.
 */
private const val TICKER_ENTER_DURATION_MILLIS = 340
private const val TICKER_ENTER_DELAY_MILLIS = 80
private const val TICKER_EXIT_DURATION_MILLIS = 200
/**
 * Slide offsets are a third of the line's height, so an 18 px line enters from 6 px below and
 * leaves 6 px upward.
 */
private const val STATUS_SLIDE_DIVISOR = 3
private const val STREAMING_DOT_COUNT = 3
/**
 * The shimmer radius is measured in characters: a letter is lit fully at the phase and fades to
 * nothing 2 characters away.
 */
private const val THINKING_SHIMMER_DURATION_MILLIS = 2250
private const val THINKING_SHIMMER_RADIUS = 2f
private const val THINKING_STATIC_PHASE = 0f

@Composable
fun DesktopBuddyProgress(ticker: BuddyTicker) {
    // Keying remember on currentLine resets the flag, so a new status line always collapses the
    // history.
    var expanded by remember(ticker.currentLine) { mutableStateOf(false) }
    // With no key, this is evaluated once while the composable stays in composition, so a later
    // change to the setting is not seen until it re-enters.
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    val elapsedLabel = rememberBuddyTickerElapsedLabel(ticker)
    // History leaves out active events and the line already shown in the header.
    val historyEvents = ticker.events.filterNot { event ->
        event.active || event.text == ticker.currentLine
    }
    // The same model feeds the header and the history, so the toggle button and the list agree on
    // whether any history exists.
    val model = DesktopBuddyProgressModel(
        currentLine = ticker.currentLine,
        elapsedLabel = elapsedLabel,
        historyEvents = historyEvents,
        waitingForFirstUpdate = ticker.waitingForFirstUpdate,
    )

    Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(5.dp),
    ) {
        DesktopBuddyProgressHeader(
            model = model,
            expanded = expanded,
            animationsEnabled = animationsEnabled,
            onToggleExpanded = { expanded = !expanded },
        )
        DesktopBuddyProgressHistory(model = model, expanded = expanded, animationsEnabled = animationsEnabled)
    }
}

@Composable
private fun rememberBuddyTickerElapsedLabel(ticker: BuddyTicker): String {
    val startedAtEpochMillis = ticker.startedAtEpochMillis
    // Keyed on the start time, so a new start takes a fresh clock reading at once instead of a
    // stale one.
    var nowEpochMillis by remember(startedAtEpochMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    if (startedAtEpochMillis != null) {
        // The effect is cancelled when the start time becomes null or the composable leaves, and
        // restarts when the start time changes; it writes the time before waiting, so the first
        // tick is immediate.
        LaunchedEffect(startedAtEpochMillis) {
            while (true) {
                nowEpochMillis = System.currentTimeMillis()
                delay(TICKER_REFRESH_INTERVAL_MILLIS)
            }
        }
    }
    return if (startedAtEpochMillis != null) {
        // When buddyTickerElapsedLabel returns null, the ticker's own precomputed label is shown
        // instead.
        buddyTickerElapsedLabel(startedAtEpochMillis, nowEpochMillis) ?: ticker.elapsedLabel
    } else {
        ticker.elapsedLabel
    }
}

@Composable
private fun DesktopBuddyProgressHeader(
    model: DesktopBuddyProgressModel,
    expanded: Boolean,
    animationsEnabled: Boolean,
    onToggleExpanded: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            DesktopBuddyProgressLine(model = model, animationsEnabled = animationsEnabled)
        }
        DesktopBuddyProgressAction(model = model, expanded = expanded, onToggleExpanded = onToggleExpanded)
    }
}

@Composable
private fun DesktopBuddyProgressLine(
    model: DesktopBuddyProgressModel,
    animationsEnabled: Boolean,
) {
    // Until the first update arrives, the shimmer replaces both the status line and the elapsed
    // suffix.
    if (model.waitingForFirstUpdate) {
        DesktopThinkingState()
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Transitions run only when the line's text changes, and weight with fill = false lets a
        // long line shrink and ellipsize so the elapsed suffix stays visible.
        AnimatedContent(
            targetState = model.currentLine,
            modifier = Modifier.weight(1f, fill = false),
            transitionSpec = {
                if (animationsEnabled) {
                    (fadeIn(tween(TICKER_ENTER_DURATION_MILLIS, delayMillis = TICKER_ENTER_DELAY_MILLIS)) +
                        slideInVertically(tween(TICKER_ENTER_DURATION_MILLIS, delayMillis = TICKER_ENTER_DELAY_MILLIS)) { it / STATUS_SLIDE_DIVISOR }) togetherWith
                        (fadeOut(tween(TICKER_EXIT_DURATION_MILLIS)) +
                            slideOutVertically(tween(TICKER_EXIT_DURATION_MILLIS)) { -it / STATUS_SLIDE_DIVISOR })
                } else {
                    EnterTransition.None togetherWith ExitTransition.None
                }
            },
            label = "Buddy ticker line",
        ) { line ->
            Text(
                text = line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VxbeDesktopType.interfaceBody,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The middle-dot separator and the elapsed time are dimmed to 66% alpha so they read as
        // secondary to the status.
        Text(
            text = " \u00B7 ${model.elapsedLabel}",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.66f),
            style = VxbeDesktopType.interfaceBody,
        )
    }
}

@Composable
fun DesktopThinkingState(modifier: Modifier = Modifier) {
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    // The phase runs from -2 to lastIndex + 2, which is -2 to 14 for this 13-character phrase, so
    // each sweep starts and ends with every letter unlit before Restart jumps back.
    val phase = if (animationsEnabled) {
        val transition = rememberInfiniteTransition(label = "Buddy thinking")
        // Calling animateFloat inside a branch is stable here because animationsEnabled is
        // remembered and does not flip between recompositions.
        transition.animateFloat(
            initialValue = -THINKING_SHIMMER_RADIUS,
            targetValue = "Buddy's on it".lastIndex.toFloat() + THINKING_SHIMMER_RADIUS,
            animationSpec = infiniteRepeatable(
                animation = tween(THINKING_SHIMMER_DURATION_MILLIS, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "Buddy thinking shimmer",
        ).value
    } else {
        THINKING_STATIC_PHASE
    }
    val baseColor = MaterialTheme.colorScheme.onSurfaceVariant
    val highlightColor = MaterialTheme.colorScheme.onSurface
    Text(
        text = buildAnnotatedString {
            "Buddy's on it".forEachIndexed { index, char ->
                val highlight = desktopThinkingCharacterHighlight(index, phase, animationsEnabled)
                // Each character gets its own span, blended between the base and highlight colours
                // by its highlight fraction.
                withStyle(SpanStyle(color = lerp(baseColor, highlightColor, highlight))) {
                    append(char)
                }
            }
        },
        modifier = modifier.clearAndSetSemantics {
            contentDescription = "Buddy's on it"
            liveRegion = LiveRegionMode.Polite
        },
        style = VxbeDesktopType.interfaceBody,
    )
}

/**
 * Returns a 0 to 1 brightness for one character. With phase 5.5, index 5 is 0.5 away and gets 1 -
 * 0.5/2 = 0.75, while index 8 is 2.5 away and is clamped to 0.
 */
fun desktopThinkingCharacterHighlight(
    index: Int,
    phase: Float,
    animationsEnabled: Boolean,
): Float {
    // With animations off every character gets 0, so the whole phrase is drawn in the base colour.
    if (!animationsEnabled) {
        return THINKING_STATIC_PHASE
    }
    val distance = abs(index - phase)
    return (1f - distance / THINKING_SHIMMER_RADIUS).coerceIn(0f, 1f)
}

@Composable
private fun DesktopBuddyProgressAction(
    model: DesktopBuddyProgressModel,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
) {
    // The toggle appears only when there is history, because the list would be empty otherwise.
    if (model.historyEvents.isNotEmpty()) {
        val actionPresentation = desktopBuddyProgressActionPresentation(expanded)
        VxbeTextButton(
            onClick = onToggleExpanded,
            modifier = Modifier.semantics {
                // The state description repeats the visible label, so screen readers hear the same
                // text as sighted users.
                stateDescription = if (expanded) "Hide progress" else "See progress"
            },
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            Text(
                text = actionPresentation.label,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.width(3.dp))
            Icon(
                imageVector = actionPresentation.icon,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
            )
        }
    }
}

/**
 * Expanded shows an upward chevron with "Hide progress" and collapsed shows a downward one with
 * "See progress", matching the state description above.
 */
private fun desktopBuddyProgressActionPresentation(expanded: Boolean): DesktopBuddyProgressActionPresentation =
    if (expanded) {
        DesktopBuddyProgressActionPresentation(
            label = "Hide progress",
            icon = Icons.Rounded.ExpandLess,
        )
    } else {
        DesktopBuddyProgressActionPresentation(
            label = "See progress",
            icon = Icons.Rounded.ExpandMore,
        )
    }

@Composable
private fun DesktopBuddyProgressHistory(
    model: DesktopBuddyProgressModel,
    expanded: Boolean,
    animationsEnabled: Boolean,
) {
    AnimatedVisibility(
        visible = expanded && model.historyEvents.isNotEmpty(),
        enter = if (animationsEnabled) fadeIn() else EnterTransition.None,
        exit = if (animationsEnabled) fadeOut() else ExitTransition.None,
    ) {
        Column(
            modifier = Modifier.padding(top = 2.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
        ) {
            // A hairline divider at 6% alpha separates the header from the event list.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(VxbeDesktopSpacing.hairline)
                    .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f)),
            )
            model.historyEvents.forEach { event ->
                DesktopBuddyProgressEvent(event)
            }
        }
    }
}

@Composable
private fun DesktopBuddyProgressEvent(event: BuddyTickerEvent) {
    Row(verticalAlignment = Alignment.Top) {
        Text(
            text = event.text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = VxbeDesktopType.interfaceMeta,
        )
        Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // A null succeeded shows no status text at all; only true or false produce "Done" or
            // "Didn't work".
            event.succeeded?.let { succeeded ->
                Text(
                    text = if (succeeded) "Done" else "Didn't work",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                    style = VxbeDesktopType.interfaceMeta,
                )
            }
            Text(
                text = event.timeLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                style = VxbeDesktopType.interfaceMeta,
            )
        }
    }
}

@Composable
fun DesktopStreamingDots(modifier: Modifier = Modifier) {
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    val dotColor = MaterialTheme.colorScheme.secondary
    Row(
        modifier = modifier,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (animationsEnabled) {
            val transition = rememberInfiniteTransition(label = "Buddy writing")
            // Each dot animates alpha between 0.22 and 0.95 and reverses each cycle; tween delays
            // of 0, 220 and 440 ms put the three dots out of step.
            repeat(STREAMING_DOT_COUNT) { index ->
                val alpha = transition.animateFloat(
                    initialValue = 0.22f,
                    targetValue = 0.95f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(900, delayMillis = index * 220, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                    label = "Buddy writing dot $index",
                ).value
                DesktopStreamingDot(color = dotColor, alpha = alpha)
            }
        } else {
            repeat(STREAMING_DOT_COUNT) {
                // The static alpha of 0.55 sits inside the animated range, so dots without
                // animation look like a mid-pulse frame.
                DesktopStreamingDot(color = dotColor, alpha = 0.55f)
            }
        }
    }
}

@Composable
private fun DesktopStreamingDot(color: Color, alpha: Float) {
    // alpha is applied before background, so the circle's colour is faded by the animated value.
    Box(
        modifier = Modifier
            .size(5.dp)
            .alpha(alpha)
            .background(color, CircleShape),
    )
}
