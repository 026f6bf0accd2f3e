/*
 * Picks one presence state for a conversation and turns it into a moving background behind the
 * thread. desktopConversationPresence reads the chat entries and live status and returns a
 * presence. DesktopLivingCurrent then maps that presence to an energy level or to ambient targets.
 * It renders through the first path that applies: the mote field for MoteDrift, a shader brush
 * when a runtime effect exists, a per-appearance canvas, or else the classic current renderer.
 * Each animated path runs on a linear infinite transition, unless reduce-motion settings pin it to
 * a fixed phase.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import kotlin.math.cos
import kotlin.math.sin
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.app.ui.model.ChatEntry

/**
 * One energy per presence, read by ambientEnergy and passed to the mote field and the shader
 * brush; Working is the highest and Calm the lowest.
 */
private const val AMBIENT_ENERGY_CALM = 0.10f
private const val AMBIENT_ENERGY_CATCHING_UP = 0.45f
private const val AMBIENT_ENERGY_RESPONDING = 0.70f
private const val AMBIENT_ENERGY_WORKING = 0.85f
private const val AMBIENT_ENERGY_NEEDS_YOU = 0.55f
private const val AMBIENT_ENERGY_RESULT_READY = 0.40f
/**
 * Fixed shader time used when animations are off, so a still field is drawn at this point of the
 * loop rather than at zero.
 */
private const val AMBIENT_STILL_PHASE_SECONDS = 41.5f

/**
 * Centre of the surface, used when no pointer position is supplied.
 */
private val DefaultLivingCurrentPointerFraction = Offset(x = 0.5f, y = 0.5f)

/**
 * Flat backgrounds under the dot grid in drawThinkingLatticeBackground.
 */
private val ThinkingLatticeDarkBackground = Color(0xFF100D08)
private val ThinkingLatticeLightBackground = Color(0xFFF6EEDE)

private const val AMBIENT_RIBBON_COUNT = 3
private const val LATTICE_RIBBON_COUNT = 5
internal const val CURRENT_PARTICLE_COUNT = 11
internal const val CURRENT_VISIBILITY_THRESHOLD = 0.01f
private const val RIBBON_OVERSCAN_FRACTION = 0.08f
internal const val ATTACHMENT_LINE_START_FRACTION = 0.1f
internal const val ATTACHMENT_LINE_END_FRACTION = 0.9f
internal const val INTENSITY_ANIMATION_MILLIS = 1200
internal const val COLOR_ANIMATION_MILLIS = 1400
internal const val NEEDS_YOU_ANIMATION_MILLIS = 1100
internal const val RESULT_ANIMATION_MILLIS = 1500
internal const val MOTION_ANIMATION_MILLIS = 1600

fun desktopConversationPresence(
    conversation: List<ChatEntry>,
    liveStatus: DesktopLiveStatus,
    canStopResponse: Boolean,
    liveHandoffCanOpen: Boolean,
): DesktopConversationPresence {
    // NeedsYou outranks every other state: an openable handoff or any pending card with
    // interactions, anywhere in the list and not only the latest entry, wins even while a reply
    // streams.
    if (liveHandoffCanOpen || conversation.any { it is ChatEntry.PendingInteractionCard && it.interactions.isNotEmpty() }) {
        return DesktopConversationPresence.NeedsYou
    }
    // asReversed gives a reversed view, so firstOrNull returns the newest entry of each type; the
    // two searches are independent, so the buddy message and the trace may come from different
    // turns.
    val latestBuddy = conversation.asReversed().filterIsInstance<ChatEntry.FromBuddy>().firstOrNull()
    val latestTrace = conversation.asReversed().filterIsInstance<ChatEntry.BuddyWorkTrace>().firstOrNull()
    val hasActiveWork =
        canStopResponse ||
            latestTrace?.liveProjection == true ||
            latestTrace?.ticker?.events?.any { it.active } == true ||
            latestBuddy?.ticker != null
    // Order decides ties. A streaming buddy message that also has a ticker is Responding, not
    // Working. A receipt only counts once no work is active. For example, 3 expected threads with
    // 2 connected gives CatchingUp when nothing above it matched.
    return when {
        latestBuddy?.streaming == true -> DesktopConversationPresence.Responding
        hasActiveWork -> DesktopConversationPresence.Working
        latestBuddy?.receiptId != null -> DesktopConversationPresence.ResultReady
        liveStatus.lastIssue != null -> DesktopConversationPresence.CatchingUp
        liveStatus.expectedThreadCount > liveStatus.connectedThreadCount -> DesktopConversationPresence.CatchingUp
        else -> DesktopConversationPresence.Calm
    }
}

/**
 * Gives each presence its own levels, all within 0 to 1; Working pushes intensity and motion to
 * the maximum, while ResultReady and NeedsYou slow motion below Calm.
 */
internal fun DesktopConversationPresence.ambientTargets(): DesktopAmbientTargets =
    when (this) {
        DesktopConversationPresence.Calm -> DesktopAmbientTargets(
            intensity = 0.58f,
            warmth = 0.66f,
            teal = 0.48f,
            motion = 0.58f,
        )
        DesktopConversationPresence.CatchingUp -> DesktopAmbientTargets(
            intensity = 0.70f,
            warmth = 0.52f,
            teal = 0.90f,
            motion = 0.68f,
        )
        DesktopConversationPresence.Responding -> DesktopAmbientTargets(
            intensity = 0.94f,
            warmth = 1.00f,
            teal = 0.62f,
            motion = 0.90f,
        )
        DesktopConversationPresence.Working -> DesktopAmbientTargets(
            intensity = 1.00f,
            warmth = 0.86f,
            teal = 0.92f,
            motion = 1.00f,
        )
        DesktopConversationPresence.NeedsYou -> DesktopAmbientTargets(
            intensity = 0.84f,
            warmth = 0.72f,
            teal = 0.48f,
            needsYou = 1.00f,
            motion = 0.48f,
        )
        // Only ResultReady sets result and only NeedsYou sets needsYou. All other states leave those fields
        // at the DesktopAmbientTargets defaults.
        DesktopConversationPresence.ResultReady -> DesktopAmbientTargets(
            intensity = 0.80f,
            warmth = 1.00f,
            teal = 0.54f,
            result = 1.00f,
            motion = 0.44f,
        )
    }

@Composable
internal fun rememberDesktopLivingCurrentPhase(animationsEnabled: Boolean): Float {
    // Returning a constant means no infinite transition is created while animations are off.
    if (!animationsEnabled) return 0.38f
    val transition = rememberInfiniteTransition(label = "Buddy living current")
    // Runs linearly from 0 to 1 over 24 seconds and restarts at 0, so callers get one full cycle
    // per loop.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 24_000, easing = LinearEasing)),
        label = "Buddy living current phase",
    )
    return phase
}

@Composable
fun DesktopLivingCurrent(
    presence: DesktopConversationPresence,
    darkTheme: Boolean,
    threadAppearance: ThreadAppearance = ThreadAppearance.Classic,
    pointerFraction: Offset = DefaultLivingCurrentPointerFraction,
    attachmentAttention: Float = 0f,
    modifier: Modifier = Modifier,
) {
    // Mote Drift renders its own field.
    if (threadAppearance == ThreadAppearance.MoteDrift) {
        DesktopMoteField(
            darkTheme = darkTheme,
            energy = presence.ambientEnergy(),
            pointerFraction = pointerFraction,
            modifier = modifier,
        )
        return
    }

    // Prefer the shader-backed ambient field when a runtime effect is available.
    val ambientShaderRuntime = LocalDesktopAmbientShaderRuntime.current
    val ambientEffect = ambientShaderRuntime.effect
    if (ambientEffect != null) {
        val animationsEnabled = rememberDesktopAnimationsEnabled()
        val seconds = rememberDesktopAmbientSeconds(animationsEnabled)
        val energy = presence.ambientEnergy()
        val appearance = desktopAmbientPalette(threadAppearance, darkTheme)
        // The remember is keyed on the seconds State object, not its value, so the lambda stays
        // the same across frames; reading seconds.value inside the draw lambda only invalidates
        // drawing, so each frame redraws without recomposing.
        val draw: DrawScope.() -> Unit = remember(
            ambientEffect,
            seconds,
            darkTheme,
            energy,
            pointerFraction,
            appearance,
        ) {
            {
                // A new brush is built on every draw so it picks up the current time, energy and
                // pointer.
                drawRect(
                    DesktopAmbientBrush(
                        effect = ambientEffect,
                        timeSeconds = seconds.value,
                        darkTheme = darkTheme,
                        energy = energy,
                        pointerFraction = pointerFraction,
                        palette = appearance,
                    ),
                )
            }
        }
        // The Box takes its size from the caller's modifier; drawBehind paints the full bounds.
        Box(modifier.drawBehind(draw))
        return
    }

    // Without a shader, non-classic appearances draw their own canvas backgrounds.
    if (threadAppearance != ThreadAppearance.Classic) {
        // Only SilkVeil, ThinkingLattice and PresenceHalo reach this call, because Classic and
        // MoteDrift have both returned earlier.
        DesktopSelectedThreadBackground(threadAppearance, darkTheme, pointerFraction, modifier)
        return
    }

    // Classic fallback: the animated current renderer.
    val current = DesktopClassicCurrentAnimation.rememberState(
        presence = presence,
        attachmentAttention = attachmentAttention,
    )
    // The renderer combines the animated state with theme and pointer, and the Canvas runs its
    // draw lambda.
    val renderer = DesktopClassicCurrentRenderer(current, darkTheme, pointerFraction)
    Canvas(modifier, renderer.draw)
}

/**
 * Reduces a presence to the single scalar that the shader and mote field take, unlike
 * ambientTargets, which gives several channels.
 */
private fun DesktopConversationPresence.ambientEnergy(): Float =
    when (this) {
        DesktopConversationPresence.Calm -> AMBIENT_ENERGY_CALM
        DesktopConversationPresence.CatchingUp -> AMBIENT_ENERGY_CATCHING_UP
        DesktopConversationPresence.Responding -> AMBIENT_ENERGY_RESPONDING
        DesktopConversationPresence.Working -> AMBIENT_ENERGY_WORKING
        DesktopConversationPresence.NeedsYou -> AMBIENT_ENERGY_NEEDS_YOU
        DesktopConversationPresence.ResultReady -> AMBIENT_ENERGY_RESULT_READY
    }

/**
 * Seconds feed the ambient shader continuously over a 197 second loop.
 * With animations disabled the field stays at a fixed phase.
 */
@Composable
private fun rememberDesktopAmbientSeconds(animationsEnabled: Boolean): State<Float> {
    if (!animationsEnabled) {
        // remember keeps one State instance, so the draw lambda keyed on it is not rebuilt on
        // recomposition.
        return remember { mutableStateOf(AMBIENT_STILL_PHASE_SECONDS) }
    }
    val transition = rememberInfiniteTransition(label = "Buddy ambient field")
    // The value climbs linearly to DESKTOP_AMBIENT_PERIOD_SECONDS at the end of each cycle, then
    // restarts at 0.
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = DESKTOP_AMBIENT_PERIOD_SECONDS,
        animationSpec = infiniteRepeatable(tween(durationMillis = 197_000, easing = LinearEasing)),
        label = "Buddy ambient seconds",
    )
}

@Composable
private fun DesktopSelectedThreadBackground(
    threadAppearance: ThreadAppearance,
    darkTheme: Boolean,
    pointerFraction: Offset,
    modifier: Modifier,
) {
    // The settings are read once, when this composable first enters composition; later changes to
    // the environment or desktop property are not picked up.
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    val phase = rememberDesktopThreadBackgroundPhase(animationsEnabled)
    // Unlike the shader path, phase is a plain Float read during composition, so each animation
    // frame recomposes here and rebuilds the lambda through the phase key.
    val draw: DrawScope.() -> Unit = remember(threadAppearance, darkTheme, phase, pointerFraction) {
        {
            when (threadAppearance) {
                // Never reached from DesktopLivingCurrent; listed so the when covers every
                // appearance.
                ThreadAppearance.Classic,
                ThreadAppearance.MoteDrift,
                -> Unit
                ThreadAppearance.SilkVeil -> drawSilkVeilBackground(darkTheme, phase)
                ThreadAppearance.ThinkingLattice -> drawThinkingLatticeBackground(darkTheme, phase)
                ThreadAppearance.PresenceHalo -> drawPresenceHaloBackground(darkTheme, phase, pointerFraction)
            }
        }
    }
    Canvas(modifier, draw)
}

private fun DrawScope.drawSilkVeilBackground(
    darkTheme: Boolean,
    phase: Float,
) {
    // The base vertical gradient is drawn first; the translucent ribbons below blend over it.
    drawRect(
        brush = Brush.verticalGradient(
            colors = if (darkTheme) {
                listOf(VxbeDesktopColors.haloNightCanvas, VxbeDesktopColors.latticeNightCanvas)
            } else {
                listOf(VxbeDesktopColors.latticeDayCanvas, VxbeDesktopColors.latticeDayRaised)
            },
        ),
    )
    val colors = if (darkTheme) {
        listOf(Color(0xFFE9C484), Color(0xFFC67139), Color(0xFF7A8A5E))
    } else {
        listOf(Color(0xFFE0B26E), Color(0xFFC67139), Color(0xFF7A8A5E))
    }
    // Three bands stacked at 20%, 49% and 78% of the height, each swaying by 3.5% of the height at
    // its own rate of 0.58, 0.69 or 0.80 cycles per phase. For a 1000 px tall canvas, band 1
    // centres at 490 ± 35 px with a half-thickness of 155 px.
    repeat(3) { index ->
        val radians = phase * 2f * Math.PI.toFloat()
        val centerY = size.height * (0.20f + index * 0.29f) +
            sin(radians * (0.58f + index * 0.11f) + index) * size.height * 0.035f
        val thickness = size.height * (0.13f + index * 0.025f)
        // The path starts and ends 15% beyond each side, so the curved ends stay off screen and
        // the band seems to cross the whole width.
        val path = Path().apply {
            moveTo(-size.width * 0.15f, centerY - thickness)
            cubicTo(
                size.width * 0.20f,
                centerY - thickness * 1.7f,
                size.width * 0.55f,
                centerY + thickness * 0.55f,
                size.width * 1.15f,
                centerY - thickness * 0.35f,
            )
            lineTo(size.width * 1.15f, centerY + thickness)
            cubicTo(
                size.width * 0.72f,
                centerY + thickness * 1.65f,
                size.width * 0.32f,
                centerY - thickness * 0.15f,
                -size.width * 0.15f,
                centerY + thickness,
            )
            close()
        }
        // The fill fades to transparent at both horizontal ends and peaks in the middle, slightly
        // stronger in dark theme.
        drawPath(
            path = path,
            brush = Brush.horizontalGradient(
                listOf(
                    Color.Transparent,
                    colors[index].copy(alpha = if (darkTheme) 0.13f else 0.10f),
                    colors[index].copy(alpha = if (darkTheme) 0.20f else 0.14f),
                    Color.Transparent,
                ),
            ),
        )
    }
}

private fun DrawScope.drawThinkingLatticeBackground(
    darkTheme: Boolean,
    phase: Float,
) {
    drawRect(
        color = if (darkTheme) ThinkingLatticeDarkBackground else ThinkingLatticeLightBackground,
    )
    val dot = if (darkTheme) Color(0xFFE9C484) else Color(0xFFA66E34)
    // Dots sit on a 28 dp grid, starting half a cell in from the top-left corner.
    val spacing = 28.dp.toPx()
    val radians = phase * 2f * Math.PI.toFloat()
    var x = spacing * 0.5f
    while (x < size.width) {
        var y = spacing * 0.5f
        while (y < size.height) {
            // Each sine and cosine term lies in −1..1, so (sum × 0.25 + 0.5) stays within 0..1.
            // Position is scaled to the canvas size, so the pattern covers the same number of
            // waves at any size.
            val wave = (
                sin(x / size.width.coerceAtLeast(1f) * 11f + radians) +
                    cos(y / size.height.coerceAtLeast(1f) * 9f - radians * 0.72f)
                ) * 0.25f + 0.5f
            val energy = wave.coerceIn(0f, 1f)
            // At energy 1, a dark-theme dot has alpha 0.37 and a radius of 2.25 dp; at energy 0 it
            // has alpha 0.07 and a radius of 0.9 dp.
            drawCircle(
                color = dot.copy(alpha = if (darkTheme) 0.07f + energy * 0.30f else 0.10f + energy * 0.30f),
                radius = 0.9.dp.toPx() + energy * 1.35.dp.toPx(),
                center = Offset(x, y),
            )
            y += spacing
        }
        x += spacing
    }
}

private fun DrawScope.drawPresenceHaloBackground(
    darkTheme: Boolean,
    phase: Float,
    pointerFraction: Offset,
) {
    val canvas = if (darkTheme) VxbeDesktopColors.haloNightCanvas else VxbeDesktopColors.latticeDayCanvas
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                canvas,
                if (darkTheme) VxbeDesktopColors.haloNightCanvas else VxbeDesktopColors.haloDayRaised,
            ),
        ),
    )
    // Idle motion moves the halos by up to 4.5% of the width and 3.5% of the height; the lift runs
    // at 0.73 of the drift rate, so the path does not repeat as a simple line.
    val idleDrift = sin(phase * 2f * Math.PI.toFloat()) * 0.045f
    val idleLift = cos(phase * 2f * Math.PI.toFloat() * 0.73f) * 0.035f
    // The primary halo follows the clamped pointer; at the default pointer (0.5, 0.5) its centre
    // lands at 50% of the width and 42% of the height, before drift.
    val primaryCenter = Offset(
        x = size.width * (0.31f + pointerFraction.x.coerceIn(0f, 1f) * 0.38f + idleDrift),
        y = size.height * (0.25f + pointerFraction.y.coerceIn(0f, 1f) * 0.34f + idleLift),
    )
    // The secondary halo moves opposite the pointer and drift; a pointer at x = 1 moves it from
    // 76% to 68% of the width.
    val secondaryCenter = Offset(
        x = size.width * (0.76f - (pointerFraction.x - 0.5f) * 0.16f - idleDrift * 0.6f),
        y = size.height * (0.66f - (pointerFraction.y - 0.5f) * 0.13f - idleLift * 0.5f),
    )
    val primaryColor = if (darkTheme) {
        VxbeDesktopColors.ambientBronze.copy(alpha = 0.30f)
    } else {
        VxbeDesktopColors.bronzeGlow.copy(alpha = 0.55f)
    }
    // The gradient radius equals the circle radius, so the glow fades to fully transparent at the
    // circle's edge.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(primaryColor, Color.Transparent),
            center = primaryCenter,
            radius = size.maxDimension * PRESENCE_HALO_PRIMARY_RADIUS_FRACTION,
        ),
        radius = size.maxDimension * PRESENCE_HALO_PRIMARY_RADIUS_FRACTION,
        center = primaryCenter,
    )
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                VxbeDesktopColors.bronzeGlow.copy(alpha = if (darkTheme) 0.24f else 0.28f),
                Color.Transparent,
            ),
            center = secondaryCenter,
            radius = size.maxDimension * PRESENCE_HALO_SECONDARY_RADIUS_FRACTION,
        ),
        radius = size.maxDimension * PRESENCE_HALO_SECONDARY_RADIUS_FRACTION,
        center = secondaryCenter,
    )
}

private const val PRESENCE_HALO_PRIMARY_RADIUS_FRACTION = 0.58f

private const val PRESENCE_HALO_SECONDARY_RADIUS_FRACTION = 0.44f

@Composable
private fun rememberDesktopThreadBackgroundPhase(animationsEnabled: Boolean): Float {
    // A fixed phase is returned when animations are off, so the backgrounds stay still.
    if (!animationsEnabled) return 0.31f
    val transition = rememberInfiniteTransition(label = "Selected thread background")
    // The 36 second loop is read through .value, which makes the caller recompose each frame.
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 36_000, easing = LinearEasing)),
        label = "Selected thread background phase",
    ).value
}

/**
 * Both defaults are evaluated on each call without arguments; tests can pass values directly.
 */
fun desktopAnimationsEnabled(
    reduceMotionEnvironmentValue: String? = System.getenv("VXBE_REDUCE_MOTION"),
    windowsAnimationValue: Any? = runCatching {
        // runCatching turns any toolkit failure into null, which keeps animations on.
        Toolkit.getDefaultToolkit().getDesktopProperty("win.animation")
    }.getOrNull(),
): Boolean {
    // The environment variable is matched as "1" or "true", ignoring case; a null value compares
    // unequal, so it does not disable motion.
    if (reduceMotionEnvironmentValue.equals("1", ignoreCase = true) ||
        reduceMotionEnvironmentValue.equals("true", ignoreCase = true)
    ) {
        return false
    }
    // Only a Boolean false disables animations here; null or any other value keeps them on.
    return windowsAnimationValue != false
}
