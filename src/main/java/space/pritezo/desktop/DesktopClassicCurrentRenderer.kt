/*
 * Paints an animated ambient backdrop onto a Compose canvas from one snapshot of state. The layers
 * are a flat theme fill, three translucent bronze ribbons, five thin current lines, up to three
 * signal lines, a field of small motes and a top-to-bottom shading wash, drawn in that order so
 * later layers sit over earlier ones. Every layer reads the same phase, motion, intensity, warmth
 * and teal values, and most shapes shift slightly with the pointer for parallax. The state is read
 * inside the draw lambda, so each invocation uses the values current at that draw.
 */
package space.pritezo.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sin

/**
 * Theme and pointer are fixed per instance, so a change in either needs a new renderer; only the
 * state object's values can change between draws.
 */
internal class DesktopClassicCurrentRenderer(
    private val current: DesktopClassicCurrentState,
    private val darkTheme: Boolean,
    // Pointer position as a fraction (0..1) of the canvas size, used for parallax.
    private val pointerFraction: Offset,
) {
    /**
     * Layers are painted in call order, so moving a block changes what overlaps what.
     */
    val draw: DrawScope.() -> Unit = {
            val w = size.width
            val h = size.height
            val animationsEnabled = current.animationsEnabled
            val time = current.phase
            val intensity = current.intensity
            val warmth = current.warmth
            val teal = current.teal
            val needsYou = current.needsYou
            val result = current.result
            val motion = current.motion
            val attachmentFocus = current.attachmentFocus
            drawRect(
                color = if (darkTheme) {
                    // Dark base fill; the final wash reuses this colour at partial alpha.
                    VxbeDesktopColors.nightCanvas
                } else {
                    VxbeDesktopColors.canvas
                },
            )

            val pointerX = if (animationsEnabled) {
                (pointerFraction.x - 0.5f) * w * 0.026f
            } else {
                // A centred pointer gives zero offset. At the right edge of a 1000 px canvas the
                // offset is (1 - 0.5) * 1000 * 0.026 = 13 px. With animations off it is forced to
                // zero, so the pointer moves no layer.
                0f
            }
            val pointerY = if (animationsEnabled) {
                (pointerFraction.y - 0.5f) * h * 0.020f
            } else {
                // Vertical parallax uses a smaller factor, so on an 800 px tall canvas it reaches
                // at most 8 px.
                0f
            }

        val phaseRadians = time * 2f * Math.PI
        // Wide translucent ribbons in the background.
        repeat(3) { ribbonIndex ->
            val baseFraction = 0.22f + ribbonIndex * 0.29f
            // Each ribbon gets its own sine in -1..1, with a different frequency (0.48, 0.55, 0.62
            // times the phase) and offset, so the ribbons bob out of step.
            val localProgress = (
                kotlin.math.sin(
                    phaseRadians * (0.48f + ribbonIndex * 0.07f) +
                        ribbonIndex * 1.31f,
                ).toFloat()
            )
            // Ribbons rest at 22%, 51% and 80% of height, and lower ribbons take a larger share of
            // vertical parallax (0.22, 0.38, 0.54).
            val ambientCenter = h * baseFraction + pointerY * (0.22f + ribbonIndex * 0.16f)
            // Bobbing scales with motion, so motion 0 leaves each ribbon at its resting centre.
            val buoyCenter =
                ambientCenter + localProgress * h * 0.018f * motion
            // Attachment focus pulls the centre up to 10% of the way toward 78% height. For h =
            // 800, ribbon 0 rests at 176; with focus 1 it moves to 176 + (624 - 176) * 0.10 =
            // 220.8.
            val center = buoyCenter +
                (h * 0.78f - buoyCenter) * attachmentFocus *
                0.10f
            // Half-thickness of the band: ribbon 0 ranges from 0.0396h at motion 0 to 0.055h at
            // motion 1, and later ribbons are thicker.
            val thickness = h * (0.055f + ribbonIndex * 0.016f) * (0.72f + motion * 0.28f)
            // Horizontal parallax shift; inner control points take only fractions of it, so the
            // band bends rather than sliding rigidly.
            val drift = pointerX * (0.22f + ribbonIndex * 0.24f)
            // Edge wave height is zero at motion 0, which flattens both edges into straight lines.
            val amp = h * (0.026f + ribbonIndex * 0.008f) * motion
            val upperAmp = amp
            // The lower edge waves less than the upper one, so the band's thickness varies along
            // its length.
            val lowerAmp = amp * 0.78f

            // The path traces a closed band: upper edge left to right, down the right end, then
            // lower edge right to left. Its x range, -0.12w to 1.12w, puts both ends off-canvas.
            val path = Path().apply {
                moveTo(
                    -w * 0.12f + drift,
                    center - thickness + localProgress * upperAmp,
                )
                cubicTo(
                    w * 0.17f + drift * 0.55f,
                    center - thickness - upperAmp * 1.12f,
                    w * 0.44f + drift * 0.78f,
                    center - thickness + upperAmp * 0.86f,
                    w * 0.67f + drift,
                    center - thickness - upperAmp * 0.32f,
                )
                cubicTo(
                    w * 0.84f + drift,
                    center - thickness - upperAmp * 0.88f,
                    w * 1.02f + drift,
                    center - thickness + upperAmp * 0.72f,
                    w * 1.12f + drift,
                    center - thickness,
                )
                // The right end is a vertical edge, 2 × thickness tall, outside the canvas.
                lineTo(w * 1.12f + drift, center + thickness)
                cubicTo(
                    w * 0.96f + drift,
                    center + thickness + lowerAmp * 0.84f,
                    w * 0.76f + drift,
                    center + thickness - lowerAmp * 0.58f,
                    w * 0.58f + drift * 0.72f,
                    center + thickness + lowerAmp * 0.24f,
                )
                // This curve ends at the lower-left corner, and close() joins it straight up to
                // the starting point.
                cubicTo(
                    w * 0.36f + drift * 0.46f,
                    center + thickness + lowerAmp,
                    w * 0.10f + drift * 0.18f,
                    center + thickness - lowerAmp * 0.76f,
                    -w * 0.12f + drift,
                    center + thickness + localProgress * lowerAmp * 0.32f,
                )
                close()
            }

            // Every stop list starts and ends transparent, so each ribbon fades out at both ends
            // of its gradient. Each alpha is a small base times intensity and either warmth or
            // teal, so a zero in either hides the stops that use it.
            val colors = if (darkTheme) {
                when (ribbonIndex) {
                    0 -> listOf(
                        Color.Transparent,
                        VxbeDesktopColors.bronzeGlow.copy(
                            alpha = 0.055f * intensity * warmth,
                        ),
                        VxbeDesktopColors.bronzeDeep.copy(
                            alpha = 0.030f * intensity * warmth,
                        ),
                        Color.Transparent,
                    )
                    1 -> listOf(
                        Color.Transparent,
                        VxbeDesktopColors.bronzeDeep.copy(
                            alpha = 0.052f * intensity * teal,
                        ),
                        VxbeDesktopColors.bronzeGlow.copy(
                            alpha = 0.026f * intensity * teal,
                        ),
                        Color.Transparent,
                    )
                    else -> listOf(
                        Color.Transparent,
                        VxbeDesktopColors.bronzeGlow.copy(
                            alpha = 0.032f * intensity * warmth,
                        ),
                        VxbeDesktopColors.bronzeDeep.copy(
                            alpha = 0.036f * intensity * teal,
                        ),
                        Color.Transparent,
                    )
                }
            } else {
                // The light theme uses lower alphas and, for the first two ribbons, a single
                // coloured stop.
                when (ribbonIndex) {
                    0 -> listOf(
                        Color.Transparent,
                        VxbeDesktopColors.bronzeDeep.copy(
                            alpha = 0.026f * intensity * warmth,
                        ),
                        Color.Transparent,
                    )
                    1 -> listOf(
                        Color.Transparent,
                        VxbeDesktopColors.bronzeDeep.copy(
                            alpha = 0.022f * intensity * teal,
                        ),
                        Color.Transparent,
                    )
                    else -> listOf(
                        Color.Transparent,
                        VxbeDesktopColors.bronzeGlow.copy(
                            alpha = 0.020f * intensity * warmth,
                        ),
                        VxbeDesktopColors.bronzeDeep.copy(
                            alpha = 0.016f * intensity * teal,
                        ),
                        Color.Transparent,
                    )
                }
            }
            // The gradient runs diagonally from the band's top edge at -0.08w to its bottom edge
            // at 1.08w, so colour changes both across and along the band.
            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = colors,
                    start = Offset(-w * 0.08f, center - thickness),
                    end = Offset(w * 1.08f, center + thickness),
                ),
            )
        }

        val baseSignal = if (darkTheme) {
            // This stop list is shared by all five current lines. The brightest stop sits at
            // mid-width and scales with warmth, while the right shoulder takes teal.
            listOf(
                Color.Transparent,
                VxbeDesktopColors.bronzeGlow.copy(
                    alpha = 0.100f * intensity * warmth,
                ),
                VxbeDesktopColors.bronzeGlow.copy(
                    alpha = 0.430f * intensity * warmth,
                ),
                VxbeDesktopColors.bronzeGlow.copy(
                    alpha = 0.170f * intensity * teal,
                ),
                Color.Transparent,
            )
        } else {
            // The light theme switches to the deeper bronze at lower alphas.
            listOf(
                Color.Transparent,
                VxbeDesktopColors.bronzeDeep.copy(
                    alpha = 0.050f * intensity * warmth,
                ),
                VxbeDesktopColors.bronzeDeep.copy(
                    alpha = 0.160f * intensity * warmth,
                ),
                VxbeDesktopColors.bronzeDeep.copy(
                    alpha = 0.080f * intensity * teal,
                ),
                Color.Transparent,
            )
        }

        // Thin flowing current lines.
        repeat(5) { index ->
            val lane = index / 4f
            // All lines share one frequency, offset by 0.72 radians each, so the swell travels
            // down the stack.
            val swell = kotlin.math.sin(phaseRadians + index * 0.72f).toFloat()
            // lane runs 0, 0.25, 0.5, 0.75, 1, spreading the line starts from 20% to 82% of height
            // before parallax.
            val ambientStartY = h * (0.20f + lane * 0.62f) +
                pointerY * (0.18f + lane * 0.22f)
            // Same pull toward 78% height as the ribbons, but capped at 8%.
            val startY = ambientStartY +
                (h * 0.78f - ambientStartY) * attachmentFocus *
                0.08f
            // Amplitude grows by 0.007h per line and is zero at motion 0, which makes the lines
            // straight.
            val amplitude = h * (0.028f + index * 0.007f) * motion
            val path = Path().apply {
                // Control points take growing shares of pointerX from left to right (0.10 up to
                // 1.0), so the right end sways most with the pointer.
                moveTo(-w * 0.08f + pointerX * 0.10f, startY + swell * amplitude)
                // swell also reshapes the control offsets, so the curve changes shape rather than
                // just moving up and down.
                cubicTo(
                    w * 0.18f + pointerX * 0.28f,
                    startY - amplitude * (1.20f - swell * 0.25f),
                    w * 0.42f + pointerX * 0.46f,
                    startY + amplitude * (1.40f + swell * 0.35f),
                    w * 0.63f + pointerX * 0.70f,
                    startY - amplitude * 0.34f,
                )
                cubicTo(
                    w * 0.80f + pointerX * 0.84f,
                    startY - amplitude * (1.10f + swell * 0.20f),
                    w * 0.98f + pointerX,
                    startY + amplitude * (0.85f - swell * 0.20f),
                    w * 1.08f + pointerX,
                    startY - amplitude * 0.12f,
                )
            }
            // The path is open and only stroked; width runs from 1.0 px for the top line to 2.52
            // px for the bottom one.
            drawPath(
                path = path,
                brush = Brush.horizontalGradient(baseSignal),
                style = Stroke(width = 1f + index * 0.38f, cap = StrokeCap.Round),
            )
        }

        if (attachmentFocus > CURRENT_VISIBILITY_THRESHOLD) {
            // Fixed at 79% height with no parallax, just below the point the ribbons and lines are
            // pulled toward.
            val attachmentY = h * 0.79f
            // Alpha scales linearly with focus; at or below the threshold the whole line is
            // skipped.
            val attachmentEnergy = attachmentFocus
            // Spans only the configured start and end fractions of the width, unlike the
            // full-bleed signal lines.
            drawLine(
                brush = Brush.horizontalGradient(
                    listOf(
                        Color.Transparent,
                        VxbeDesktopColors.bronzeGlow.copy(
                            alpha = 0.220f * attachmentEnergy,
                        ),
                        VxbeDesktopColors.bronzeGlow.copy(
                            alpha = 0.080f * attachmentEnergy,
                        ),
                        Color.Transparent,
                    ),
                ),
                start = Offset(w * ATTACHMENT_LINE_START_FRACTION, attachmentY),
                end = Offset(w * ATTACHMENT_LINE_END_FRACTION, attachmentY),
                strokeWidth = 1.15f,
                cap = StrokeCap.Round,
            )
        }

        if (needsYou > CURRENT_VISIBILITY_THRESHOLD) {
            // Sits just above mid-height and takes a little vertical parallax.
            val handoffY = h * 0.52f + pointerY * 0.18f
            val needsYouEnergy = needsYou
            // A single coloured stop in the status colour rather than bronze makes the line
            // brightest at mid-width and faded at both ends.
            drawLine(
                brush = Brush.horizontalGradient(
                    listOf(
                        Color.Transparent,
                        VxbeDesktopColors.statusNeedsYou.copy(
                            alpha = 0.240f * needsYouEnergy,
                        ),
                        Color.Transparent,
                    ),
                ),
                start = Offset(-w * 0.08f, handoffY),
                end = Offset(w * 1.08f, handoffY),
                strokeWidth = 1.30f,
                cap = StrokeCap.Round,
            )
        }

        if (result > CURRENT_VISIBILITY_THRESHOLD) {
            // Upper signal line at 28% height, with less parallax than the mid-height line.
            val resultY = h * 0.28f + pointerY * 0.12f
            val resultEnergy = result
            // Runs from -0.08w to 1.08w, so the round caps and faded ends fall off-canvas.
            drawLine(
                brush = Brush.horizontalGradient(
                    listOf(
                        Color.Transparent,
                        VxbeDesktopColors.bronzeGlow.copy(
                            alpha = 0.220f * resultEnergy,
                        ),
                        VxbeDesktopColors.bronzeGlow.copy(
                            alpha = 0.100f * resultEnergy,
                        ),
                        Color.Transparent,
                    ),
                ),
                start = Offset(-w * 0.08f, resultY),
                end = Offset(w * 1.08f, resultY),
                strokeWidth = 1.40f,
                cap = StrokeCap.Round,
            )
        }

        // Small drifting motes spread by fixed irrational steps.
        repeat(CURRENT_PARTICLE_COUNT) { mote ->
            val seedX = ((mote * 0.6180339f) + 0.11f) % 1f
            // Multiples of a fixed irrational step taken mod 1 scatter the motes without a table.
            // For example, mote 2 gets seedX = (1.2361 + 0.11) % 1 ≈ 0.346.
            val seedY = ((mote * 0.4142135f) + 0.19f) % 1f
            // Drift grows with phase and motion; at motion 0 the motes freeze, since the vertical
            // bob below is also scaled by motion.
            val drift = time * 0.035f * motion
            // The modulo wraps motes leaving the right edge back to the left, and pointer parallax
            // is added after wrapping.
            val x = ((seedX + drift) % 1f) * w + pointerX * 0.12f
            // The vertical bob is at most 0.8% of height.
            val y = seedY * h +
                kotlin.math.sin(phaseRadians * 0.36f + mote * 0.83f).toFloat() *
                h * 0.008f * motion
            // Radius cycles 0.65, 0.99, 1.33 with the mote index.
            val radius = 0.65f + (mote % 3) * 0.34f
            // Motes whose index is divisible by 3, the smallest ones, are tinted by teal; the rest
            // are tinted by warmth.
            drawCircle(
                color = if (mote % 3 == 0) {
                    VxbeDesktopColors.bronzeGlow.copy(
                        alpha = 0.032f * intensity * teal,
                    )
                } else {
                    VxbeDesktopColors.bronzeGlow.copy(
                        alpha = 0.030f * intensity * warmth,
                    )
                },
                radius = radius,
                center = Offset(x, y),
            )
        }

            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        if (darkTheme) {
                            // The closing wash is a faint tint at the top, clear in the middle and
                            // heavier at the bottom, painted over every earlier layer.
                            VxbeDesktopColors.nightCanvas.copy(alpha = 0.08f)
                        } else {
                            Color.White.copy(alpha = 0.10f)
                        },
                        Color.Transparent,
                        if (darkTheme) {
                            // In the dark theme the bottom stop darkens the lower part toward the
                            // night canvas colour.
                            VxbeDesktopColors.nightCanvas.copy(alpha = 0.46f)
                        } else {
                            // In the light theme the bottom fades toward the canvas colour at 0.34
                            // alpha.
                            VxbeDesktopColors.canvas.copy(alpha = 0.34f)
                        },
                    ),
                ),
            )
    }
}
