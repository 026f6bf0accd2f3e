/*
 * Draws a small voice-input indicator: three bars inside a pulsing ring while recording, three
 * drifting dots on a faint track while transcribing, and nothing in the other states. One infinite
 * transition drives two linear values, a phase over one sine period and a pulse from 0 to 1 on a
 * longer cycle. These are packed into a DesktopSpeechIndicatorMotion that the Canvas reads. When
 * desktopAnimationsEnabled() is false, fixed values give a still pose from the same drawing code,
 * and every size is a fraction of the canvas.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

// One full sine period, so the phase animation loops seamlessly.
private val FULL_ANIMATION_PHASE = (2 * PI).toFloat()
/**
 * Phase is in radians like the animated one; with pulse 0.3 the ring sits at 0.33 + 0.3 * 0.13 =
 * 0.369 of the smaller side, drawn at alpha 0.24 * 0.7 = 0.168.
 */
private const val STATIC_ANIMATION_PHASE = 0.8f
private const val STATIC_PULSE = 0.3f
/**
 * The phase and pulse cycles differ, so the bar wave and ring pulse only line up again every 3360
 * ms, the least common multiple of 1120 and 1680.
 */
private const val SPEECH_INDICATOR_CYCLE_MILLIS = 1120
private const val SPEECH_PULSE_CYCLE_MILLIS = 1680
private const val RECORDING_BAR_COUNT = 3
private const val RECORDING_BAR_CENTER_INDEX = 1
/**
 * Bars are offset by 1.45 radians each (0, 1.45, 2.9), so they peak at different times.
 */
private const val RECORDING_BAR_PHASE_SHIFT = 1.45f
/**
 * Bar height runs from 0.24 to 0.72 of the canvas height.
 */
private const val RECORDING_BAR_MIN_HEIGHT = 0.24f
private const val RECORDING_BAR_HEIGHT_RANGE = 0.48f
private const val RECORDING_BAR_WIDTH = 0.12f
/**
 * Bar centers land at 0.29, 0.5 and 0.71 of the width, since the center index 1 gets no offset.
 */
private const val RECORDING_BAR_SPACING = 0.21f
/**
 * Ring radius grows from 0.33 to 0.46 of the smaller side while its alpha fades from 0.24 to 0.
 */
private const val RECORDING_RING_BASE_RADIUS = 0.33f
private const val RECORDING_RING_GROWTH = 0.13f
private const val RECORDING_RING_ALPHA = 0.24f
private const val RECORDING_RING_WIDTH_DP = 1f
private const val TRANSCRIBING_DOT_COUNT = 3
/**
 * Dots share the bar pattern but use a 1.75-radian shift, so their timing differs from the bars.
 */
private const val TRANSCRIBING_DOT_PHASE_SHIFT = 1.75f
private const val TRANSCRIBING_DOT_START = 0.28f
private const val TRANSCRIBING_DOT_SPACING = 0.22f
/**
 * Each dot drifts at most 0.025 of the width either side of its rest position.
 */
private const val TRANSCRIBING_DOT_TRAVEL = 0.05f
private const val TRANSCRIBING_DOT_MIN_ALPHA = 0.42f
private const val TRANSCRIBING_DOT_ALPHA_RANGE = 0.58f
private const val TRANSCRIBING_DOT_MIN_RADIUS = 0.075f
private const val TRANSCRIBING_DOT_RADIUS_RANGE = 0.025f
private const val TRANSCRIBING_TRACK_ALPHA = 0.13f
private const val TRANSCRIBING_TRACK_START = 0.2f
private const val TRANSCRIBING_TRACK_END = 0.8f
private const val TRANSCRIBING_TRACK_WIDTH_DP = 1f

@Composable
internal fun DesktopSpeechActivityIndicator(
    state: DesktopVoiceInputState,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The transition is only remembered in the enabled branch, so toggling the setting creates or
    // drops it.
    val motion = if (desktopAnimationsEnabled()) {
        val transition = rememberInfiniteTransition(label = "Local voice input")
        // Wrapping from 2π back to 0 shows no jump, because sin gives the same value at both ends.
        val phase by transition.animateFloat(
            initialValue = 0f,
            targetValue = FULL_ANIMATION_PHASE,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = SPEECH_INDICATOR_CYCLE_MILLIS,
                    easing = LinearEasing
                )
            ),
            label = "Voice input motion phase"
        )
        // On restart the ring snaps from its largest size back to its smallest, but at pulse 1 its
        // alpha is 0, so the snap is unseen.
        val pulse by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = SPEECH_PULSE_CYCLE_MILLIS,
                    easing = LinearEasing
                )
            ),
            label = "Voice input pulse"
        )
        DesktopSpeechIndicatorMotion(phase = phase, pulse = pulse)
    } else {
        // Fixed pose shown when animations are disabled.
        DesktopSpeechIndicatorMotion(
            phase = STATIC_ANIMATION_PHASE,
            pulse = STATIC_PULSE
        )
    }

    Canvas(modifier = modifier) {
        when (state) {
            DesktopVoiceInputState.Recording -> {
                val center = Offset(size.width / 2f, size.height / 2f)
                // Example: on a 40 px canvas with pulse 0.5, the radius is 40 * (0.33 + 0.065) =
                // 15.8 px.
                val pulseRadius =
                    size.minDimension * (
                        RECORDING_RING_BASE_RADIUS + motion.pulse * RECORDING_RING_GROWTH
                        )
                drawCircle(
                    color = color.copy(
                        alpha = RECORDING_RING_ALPHA * (1f - motion.pulse)
                    ),
                    radius = pulseRadius,
                    center = center,
                    style = Stroke(width = RECORDING_RING_WIDTH_DP.dp.toPx())
                )
                repeat(RECORDING_BAR_COUNT) { index ->
                    val barPhase = motion.phase + index * RECORDING_BAR_PHASE_SHIFT
                    // Maps sin from -1..1 onto 0..1, so the wave is never negative.
                    val wave = ((sin(barPhase.toDouble()) + 1.0) / 2.0).toFloat()
                    val barHeight = size.height *
                        (
                            RECORDING_BAR_MIN_HEIGHT +
                                wave * RECORDING_BAR_HEIGHT_RANGE
                            )
                    val barWidth = size.width * RECORDING_BAR_WIDTH
                    // Example at width 100: bar 0 has left edge 50 - 21 - 6 = 23 and spans 23 to
                    // 35; y centers the bar vertically.
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(
                            x = size.width / 2f +
                                (index - RECORDING_BAR_CENTER_INDEX) *
                                size.width * RECORDING_BAR_SPACING -
                                barWidth / 2f,
                            y = (size.height - barHeight) / 2f
                        ),
                        size = Size(width = barWidth, height = barHeight),
                        cornerRadius = CornerRadius(barWidth, barWidth)
                    )
                }
            }
            DesktopVoiceInputState.Transcribing -> {
                val centerY = size.height / 2f
                // The track spans 0.2 to 0.8 of the width at mid-height, under the dots.
                drawLine(
                    color = color.copy(alpha = TRANSCRIBING_TRACK_ALPHA),
                    start = Offset(size.width * TRANSCRIBING_TRACK_START, centerY),
                    end = Offset(size.width * TRANSCRIBING_TRACK_END, centerY),
                    strokeWidth = TRANSCRIBING_TRACK_WIDTH_DP.dp.toPx(),
                    cap = StrokeCap.Round
                )
                repeat(TRANSCRIBING_DOT_COUNT) { index ->
                    val dotPhase = motion.phase + index * TRANSCRIBING_DOT_PHASE_SHIFT
                    val wave = ((sin(dotPhase.toDouble()) + 1.0) / 2.0).toFloat()
                    // Example at width 100: the rest centers are 28, 50 and 72, each moved by
                    // (wave - 0.5) * 5 px.
                    val x = size.width *
                        (
                            TRANSCRIBING_DOT_START +
                                index * TRANSCRIBING_DOT_SPACING +
                                (wave - 0.5f) * TRANSCRIBING_DOT_TRAVEL
                            )
                    // Alpha rises from 0.42 to 1.0 and radius from 0.075 to 0.1 of the smaller
                    // side as the wave goes from 0 to 1.
                    drawCircle(
                        color = color.copy(
                            alpha = TRANSCRIBING_DOT_MIN_ALPHA +
                                wave * TRANSCRIBING_DOT_ALPHA_RANGE
                        ),
                        radius = size.minDimension *
                            (
                                TRANSCRIBING_DOT_MIN_RADIUS +
                                    wave * TRANSCRIBING_DOT_RADIUS_RANGE
                                ),
                        center = Offset(x, centerY)
                    )
                }
            }
            // These states draw nothing, but the Canvas still takes up the space its modifier
            // gives it.
            DesktopVoiceInputState.Idle,
            is DesktopVoiceInputState.Completed,
            is DesktopVoiceInputState.NoSpeech,
            is DesktopVoiceInputState.Unavailable -> Unit
        }
    }
}
