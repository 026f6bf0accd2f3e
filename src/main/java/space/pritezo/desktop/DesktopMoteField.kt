/*
 * Draws a drifting field of glowing motes on a Compose Canvas, and holds the tuning constants and
 * small pure helpers for their simulation. The composable keeps one MoteField for its lifetime and
 * pushes energy and pointer position into it after every composition. It runs a per-frame clock
 * only while desktop animations are enabled, and passes layout size changes to the field in dp. A
 * float state for twinkle time is handed to the clock and written on resize; the canvas reads it,
 * so each write triggers a redraw. Drawing paints a ground gradient, then each living mote as
 * optional trail dots under three concentric circles coloured by its heat bucket.
 */
package space.pritezo.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.sin

private const val NANOS_PER_SECOND = 1e9f

private const val RAMP_DEEP_SAGE_MIX = 0.5f

private const val RAMP_WARM_SAGE_MIX = 0.45f

private const val RAMP_EMBER_MIX = 0.8f

private const val BLOOM_RADIUS_SCALE = 2.2f

private const val CORE_RADIUS_SCALE = 0.34f

private const val TRAIL_RADIUS_FLOOR = 0.18f

private const val TRAIL_RADIUS_GAIN = 0.42f

private const val BREATH_AMPLITUDE = 0.3f

private const val BRIGHTNESS_CEILING = 1.3f

private const val GROWTH_FLOOR = 0.55f

private const val GROWTH_RANGE = 0.45f

private const val GROWTH_SECONDS = 14f

private const val RADIUS_BRIGHTNESS_FLOOR = 0.8f

private const val RADIUS_BRIGHTNESS_GAIN = 0.5f

private const val SIZE_TO_RADIUS_SCALE = 0.5f

private const val MOTE_VISIBILITY_FLOOR = 0.004f

private const val DEFAULT_MOTE_COUNT = 96

/**
 * Largest trail length that trailLengthFor returns; only Explorer gets all 8 points.
 */
private const val TRAIL_POINT_CAP = 8

private const val TRAIL_SAMPLE_SECONDS = 0.045f

private const val SOCIALITE_TRAIL_POINTS = 6

private const val DRIFTER_TRAIL_POINTS = 6

private const val LONER_TRAIL_POINTS = 4

private const val NO_SLOT = -1

private const val MAX_FRIENDS = 3

private const val DEFAULT_RANDOM_SEED = 4_242L

private const val MAX_STEP_SECONDS = 0.05f

/**
 * 120 steps of 0.05 s add up to 6 seconds of simulated time.
 */
private const val SETTLE_STEPS = 120

private const val SETTLE_STEP_SECONDS = 0.05f

private const val TWO_PI = 2f * Math.PI.toFloat()

/**
 * Side of the square noise grid; wrapGridIndex folds any index into 0..63.
 */
private const val NOISE_SIZE = 64

private const val NOISE_RATE = 0.110f

private const val SMOOTHSTEP_SQUARE_TERM = 3f

private const val SMOOTHSTEP_CUBE_TERM = 2f

private const val UNIT_ROLL_CENTRE = 0.5f

private const val SANITIZED_FRACTION_FALLBACK = 0.5f

private const val TWINKLE_WRAP_SECONDS = 64f

/**
 * Equals 2π divided by TWINKLE_WRAP_SECONDS, so one cycle at this rate lasts 64 seconds and any
 * whole multiple of it completes whole cycles in that window.
 */
private const val BREATH_BASE_RATE = 0.09817477f

private const val BREATH_MIN_HARMONIC = 3

private const val BREATH_HARMONIC_SPREAD = 11

private const val ENERGY_FLOOR = 1.4f

private const val ENERGY_RANGE = 1.8f

private const val BASE_SPEED_PER_ENERGY = 26f

private const val INTEGRATION_GAIN = 2.2f

private const val HEADING_TURN_RATE = 2.6f

private const val TURN_ENERGY_BIAS = 0.6f

private const val DARTING_THRUST = 2.8f

private const val WANDERING_THRUST = 0.80f

private const val FADING_THRUST = 0.20f

private const val RESTING_DAMPING = 3.4f

private const val MOVING_DAMPING = 1.4f

private const val DARTING_SPEED_FACTOR = 3.4f

private const val CRUISING_SPEED_FACTOR = 2.2f

private const val GLOW_BASE = 0.42f

private const val MIN_FLASH_PERIOD_SECONDS = 6f

private const val FLASH_PERIOD_SPREAD_SECONDS = 3f

private const val FLASH_DECAY_PER_SECOND = 2.5f

/**
 * 240 dp squared is 57600; it is kept squared so squaredDistance can be compared with it directly.
 */
private const val FLASH_COUPLING_RADIUS_SQUARED = 240f * 240f

private const val FLASH_COUPLING_FLOOR = 0.15f

private const val FLASH_COUPLING_CEILING = 0.995f

private const val MIN_MOTE_SIZE_DP = 9f

private const val MOTE_SIZE_SPREAD_DP = 8f

private const val MIN_LIFESPAN_SECONDS = 168f

private const val LIFESPAN_SPREAD_SECONDS = 248f

private const val MATURE_AGE_SPREAD_SECONDS = 60f

private const val FADE_IN_SECONDS = 2f

private const val FADE_OUT_SECONDS = 2.8f

private const val BIRTH_CHECK_SECONDS = 0.45f

private const val CHILDHOOD_SECONDS = 18f

private const val HEAT_MUTATION = 0.16f

private const val PARENT_KIND_INHERITANCE_CHANCE = 0.5f

private const val WANDER_MIN_SECONDS = 3.5f

private const val WANDER_SPREAD_SECONDS = 7f

private const val REST_MIN_SECONDS = 2f

private const val REST_SPREAD_SECONDS = 5f

private const val DART_MIN_SECONDS = 0.4f

private const val DART_SPREAD_SECONDS = 0.5f

private const val TWIRL_RATE = 8.5f

private const val TWIRL_CHANCE_PER_SECOND = 0.010f

private const val TWIRL_RESTLESS_BIAS = 0.5f

private const val TWIRL_MIN_SECONDS = 0.55f

private const val TWIRL_SPREAD_SECONDS = 0.45f

private const val FADING_SINK = 6f

private const val COHESION_RADIUS_SQUARED = 230f * 230f

private const val LONER_REPULSION_GAIN = 0.050f

private const val SEPARATION_RADIUS_DP = 80f

/**
 * Derived from the dp radius so both stay in step: 80 × 80 = 6400.
 */
private const val SEPARATION_RADIUS_SQUARED =
    SEPARATION_RADIUS_DP * SEPARATION_RADIUS_DP

private const val FRIEND_TETHER_DP = 150f

private const val FRIEND_TETHER_RAMP_DP = 240f

private const val FRIEND_SCAN_RADIUS_SQUARED = 120f * 120f

private const val FRIEND_PROXIMITY_BIAS = 0.25f

private const val FIRST_FRIEND_SCAN_SPREAD_SECONDS = 3f

private const val BEFRIEND_CHANCE_FLOOR = 0.20f

private const val BEFRIEND_CHANCE_PER_SOCIAL = 0.50f

private const val PARENT_TETHER_DP = 46f

private const val PARENT_PULL_FORCE = 40f

private const val SOCIALITE_FRIEND_CAP = 3

private const val EXPLORER_FRIEND_CAP = 2

private const val DRIFTER_FRIEND_CAP = 2

private const val LONER_FRIEND_CAP = 1

private const val SOCIALITE_SOCIAL_FLOOR = 0.70f

private const val SOCIALITE_SOCIAL_SPREAD = 0.30f

private const val SOCIALITE_RESTLESS_FLOOR = 0.20f

private const val SOCIALITE_RESTLESS_SPREAD = 0.40f

private const val SOCIALITE_SHY_FLOOR = 0.10f

private const val SOCIALITE_SHY_SPREAD = 0.40f

private const val EXPLORER_SOCIAL_FLOOR = 0.30f

private const val EXPLORER_SOCIAL_SPREAD = 0.40f

private const val EXPLORER_RESTLESS_FLOOR = 0.70f

private const val EXPLORER_RESTLESS_SPREAD = 0.30f

private const val EXPLORER_SHY_FLOOR = 0.20f

private const val EXPLORER_SHY_SPREAD = 0.40f

private const val LONER_SOCIAL_FLOOR = 0.05f

private const val LONER_SOCIAL_SPREAD = 0.20f

private const val LONER_RESTLESS_FLOOR = 0.30f

private const val LONER_RESTLESS_SPREAD = 0.40f

private const val LONER_SHY_FLOOR = 0.60f

private const val LONER_SHY_SPREAD = 0.40f

private const val COURT_SOCIAL_FLOOR = 0.20f

private const val COURT_CHANCE_FLOOR = 0.15f

private const val COURT_CHANCE_PER_SOCIAL = 0.55f

private const val COURT_SEARCH_RADIUS_SQUARED = 300f * 300f

private const val COURT_SECONDS = 5.5f

private const val COURT_ORBIT_DP = 38f

private const val COURT_ORBIT_RADIAL_GAIN = 1.6f

private const val COURT_ORBIT_SWIRL = 26f

private const val COURT_COOLDOWN_MIN_SECONDS = 22f

private const val COURT_COOLDOWN_SPREAD_SECONDS = 25f

private const val MATURE_COURT_COOLDOWN_SPREAD_SECONDS = 20f

private const val NEWBORN_COURT_COOLDOWN_SECONDS = 25f

private const val GOAL_ARRIVAL_DP = 60f

private const val GOAL_PULL_GAIN = 0.050f

private const val GOAL_MIN_SECONDS = 9f

private const val GOAL_SPREAD_SECONDS = 9f

private const val GOAL_POINTER_THRESHOLD = 0.20f

private const val GOAL_POINTER_SPREAD_DP = 140f

private const val GOAL_COMPANION_THRESHOLD = 0.45f

private const val GOAL_COMPANION_SPREAD_DP = 90f

private const val CROSSING_RIGHT_BAND_START = 0.60f

private const val CROSSING_LEFT_BAND_START = 0.05f

private const val CROSSING_TOP_INSET_FRACTION = 0.08f

private const val CROSSING_HEIGHT_FRACTION = 0.84f

private const val POINTER_FOLLOW_BASE = 0.0015f

private const val POINTER_ATTENTION_SECONDS = 3.5f

private const val POINTER_MOVEMENT_RATE_PER_SECOND = 0.0080f

private const val POINTER_MOVEMENT_WINDOW_SECONDS = 0.25f

private const val POINTER_ENGAGE_DP = 340f

private const val POINTER_RADIAL_GAIN = 0.35f

private const val MARGIN_DP = 70f

private const val MARGIN_GAIN = 0.50f

private const val EDGE_INSET_DP = 30f

private const val SEED_INSET_DP = 60f

private const val SPAWN_SIDE_COUNT = 4

private const val SPAWN_SIDE_LEFT = 0

private const val SPAWN_SIDE_RIGHT = 1

private const val SPAWN_SIDE_TOP = 2

private const val SPAWN_SIDE_BOTTOM = 3

private const val SOCIALITE_THRESHOLD = 0.35f

private const val EXPLORER_THRESHOLD = 0.60f

private const val LONER_THRESHOLD = 0.825f

/**
 * Heat below this is cool and maps to one of the two deep stops; heat from here to 1 is rescaled
 * into the warm stops in heatBucketFor.
 */
private const val COOL_EDGE = 0.55f

private const val HEAT_STOP_DEEP = 0

private const val HEAT_STOP_DEEP_SAGE = 1

private const val HEAT_STOP_SAGE = 2

private const val HEAT_STOP_WARM_SAGE = 3

private const val HEAT_STOP_EMBER = 4

private const val HEAT_STOP_BRONZE = 5

/**
 * With COOL_EDGE 0.55 the deep stop covers heat below 0.22.
 */
private const val HEAT_DEEP_SHARE_OF_COOL = 0.40f

private const val HEAT_SAGE_TOP = 0.16f

private const val HEAT_WARM_SAGE_TOP = 0.48f

private const val HEAT_EMBER_TOP = 0.85f

@Composable
fun DesktopMoteField(
    darkTheme: Boolean,
    energy: Float,
    pointerFraction: Offset,
    modifier: Modifier = Modifier,
) {
    // This flag decides three things: whether the frame clock runs, whether trails are drawn, and,
    // negated, the third argument of resize.
    val animate = rememberDesktopAnimationsEnabled()
    val density = LocalDensity.current.density
    // Keyless remember keeps a single MoteField across recompositions; a theme change rebuilds
    // only the palette.
    val field = remember { MoteField() }
    val palette = remember(darkTheme) { moteFieldPalette(darkTheme) }
    // The Canvas draw lambda reads this state, so each write invalidates drawing without
    // recomposing the caller.
    val twinkleSeconds = remember { mutableFloatStateOf(field.twinkleSeconds) }
    // SideEffect runs after every successful composition, so the field always sees the latest
    // energy and pointer without restarting the clock.
    SideEffect {
        field.energy = energy
        field.setPointerTarget(pointerFraction.x, pointerFraction.y)
    }
    // Keyed on animate, so turning animations off cancels the endless loop and turning them back
    // on starts a fresh clock.
    LaunchedEffect(field, animate) {
        if (animate) {
            runMoteFieldClock(field, twinkleSeconds)
        }
    }
    Canvas(
        modifier = modifier.onSizeChanged { pixels ->
            field.resize(pixels.width / density, pixels.height / density, !animate)
            // Copies the field's twinkle time after resize, which is the only write to this state
            // while no clock runs.
            twinkleSeconds.floatValue = field.twinkleSeconds
        },
    ) {
        drawMoteField(
            scope = this,
            field = field,
            palette = palette,
            twinkleSeconds = twinkleSeconds.floatValue,
            densityScale = density,
            drawTrails = animate,
        )
    }
}

/**
 * Never returns normally; it ends only when the LaunchedEffect is cancelled. withFrameNanos hands
 * the clock each frame's time in nanoseconds.
 */
private suspend fun runMoteFieldClock(
    field: MoteField,
    twinkleSeconds: MutableFloatState,
) {
    val clock = MoteFieldClock(field, twinkleSeconds)
    while (true) {
        withFrameNanos(clock)
    }
}

/**
 * Dark mode uses additive Plus blending, so overlapping glows brighten against the dark ground.
 * Each of its four alpha values is larger than its light-mode counterpart, which draws with plain
 * SrcOver.
 */
private fun moteFieldPalette(darkTheme: Boolean): MoteFieldPalette = if (darkTheme) {
    MoteFieldPalette(
        moteGround(darkTheme = true),
        moteHeatRamp(),
        BlendMode.Plus,
        0.055f,
        0.17f,
        0.52f,
        0.22f,
    )
} else {
    MoteFieldPalette(
        moteGround(darkTheme = false),
        moteHeatRamp(),
        BlendMode.SrcOver,
        0.045f,
        0.13f,
        0.40f,
        0.18f,
    )
}

private fun moteHeatRamp(): Array<Color> {
    // Six slots, one for every index heatBucketFor can return (0 to 5); every Unspecified
    // placeholder is overwritten below.
    val ramp = Array(6) { Color.Unspecified }
    ramp[HEAT_STOP_DEEP] = VxbeDesktopColors.ambientDeep
    ramp[HEAT_STOP_DEEP_SAGE] =
        lerp(VxbeDesktopColors.ambientDeep, VxbeDesktopColors.ambientSage, RAMP_DEEP_SAGE_MIX)
    ramp[HEAT_STOP_SAGE] = VxbeDesktopColors.ambientSage
    ramp[HEAT_STOP_WARM_SAGE] =
        lerp(VxbeDesktopColors.ambientSage, VxbeDesktopColors.ambientBronze, RAMP_WARM_SAGE_MIX)
    // Both warm stops mix from sage toward bronze, at 45% and 80%, so the ramp warms in even steps
    // before reaching pure bronze.
    ramp[HEAT_STOP_EMBER] =
        lerp(VxbeDesktopColors.ambientSage, VxbeDesktopColors.ambientBronze, RAMP_EMBER_MIX)
    ramp[HEAT_STOP_BRONZE] = VxbeDesktopColors.ambientBronze
    return ramp
}

/**
 * Dark mode lists nightCanvas twice, so the gradient leaves nightRail only across the upper half
 * and stays flat below.
 */
private fun moteGround(darkTheme: Boolean): Brush = if (darkTheme) {
    Brush.verticalGradient(
        colors = listOf(
            VxbeDesktopColors.nightRail,
            VxbeDesktopColors.nightCanvas,
            VxbeDesktopColors.nightCanvas,
        ),
    )
} else {
    Brush.verticalGradient(
        colors = listOf(
            VxbeDesktopColors.canvas,
            VxbeDesktopColors.railSurface,
            VxbeDesktopColors.sunkenSurface,
        ),
    )
}

private fun drawMoteField(
    scope: DrawScope,
    field: MoteField,
    palette: MoteFieldPalette,
    twinkleSeconds: Float,
    densityScale: Float,
    drawTrails: Boolean,
) {
    // Fills the whole canvas first. Motes then draw in list order, so later motes paint over
    // earlier ones.
    scope.drawRect(brush = palette.ground)
    for (mote in field.motes) {
        drawMote(scope, mote, palette, twinkleSeconds, densityScale, drawTrails)
    }
}

private fun drawMote(
    scope: DrawScope,
    mote: Mote,
    palette: MoteFieldPalette,
    twinkleSeconds: Float,
    densityScale: Float,
    drawTrails: Boolean,
) {
    // Dead motes and motes dimmer than the visibility floor are skipped before any radius or
    // colour work.
    if (!mote.alive) return
    val brightness = moteBrightness(mote, twinkleSeconds)
    if (brightness <= MOTE_VISIBILITY_FLOOR) return
    // heatBucket indexes the six-stop ramp directly, so it must stay within 0 to 5.
    val colour = palette.heatRamp[mote.heatBucket]
    val radius = moteRadius(mote, brightness) * densityScale
    // The trail is drawn before the head so the head sits on top. Both use the same
    // brightness-scaled radius in pixels.
    if (drawTrails) drawMoteTrail(scope, mote, colour, palette, brightness, radius, densityScale)
    drawMoteHead(scope, mote, colour, palette, brightness, radius, densityScale)
}

private fun moteBrightness(mote: Mote, twinkleSeconds: Float): Float {
    // The breath swings the glow around its base, capped at the brightness ceiling.
    val breath = sin(twinkleSeconds * mote.breathRate + mote.breathOffset)
    // Only the upper bound is capped. With glowBase 0.42, breath from −1 to 1 gives 0.12 to 0.72.
    // The fade factor then pulls a dying mote toward zero, below the floor that drawMote checks.
    val pulsed = (mote.glowBase + BREATH_AMPLITUDE * breath).coerceAtMost(BRIGHTNESS_CEILING)
    return pulsed * mote.glowScale * mote.fade
}

private fun moteRadius(mote: Mote, brightness: Float): Float {
    // Growth rises linearly from 0.55 at birth to 1.0 at 14 seconds of age, then holds. At age 7
    // it is 0.775.
    val growth = GROWTH_FLOOR + GROWTH_RANGE * (mote.age / GROWTH_SECONDS).coerceAtMost(1f)
    val spark = RADIUS_BRIGHTNESS_FLOOR + brightness * RADIUS_BRIGHTNESS_GAIN
    // For example, sizeDp 12, age 7 and brightness 0.6 give 12 × 0.775 × 1.1 × 0.5 = 5.115 dp,
    // which drawMote then scales to pixels.
    return mote.sizeDp * growth * spark * SIZE_TO_RADIUS_SCALE
}

private fun drawMoteHead(
    scope: DrawScope,
    mote: Mote,
    colour: Color,
    palette: MoteFieldPalette,
    brightness: Float,
    radius: Float,
    densityScale: Float,
) {
    // Mote positions are in dp, so they are scaled by density here to match the pixel radius.
    val centre = Offset(mote.x * densityScale, mote.y * densityScale)
    // Layers go widest and faintest first: bloom at 2.2× radius, then halo at 1×, then core at
    // 0.34×. Each alpha is capped at 1 because brightness can exceed 1.
    scope.drawCircle(
        color = colour,
        radius = radius * BLOOM_RADIUS_SCALE,
        center = centre,
        alpha = (palette.bloomAlpha * brightness).coerceAtMost(1f),
        blendMode = palette.blendMode,
    )
    scope.drawCircle(
        color = colour,
        radius = radius,
        center = centre,
        alpha = (palette.haloAlpha * brightness).coerceAtMost(1f),
        blendMode = palette.blendMode,
    )
    scope.drawCircle(
        color = colour,
        radius = radius * CORE_RADIUS_SCALE,
        center = centre,
        alpha = (palette.coreAlpha * brightness).coerceAtMost(1f),
        blendMode = palette.blendMode,
    )
}

private fun drawMoteTrail(
    scope: DrawScope,
    mote: Mote,
    colour: Color,
    palette: MoteFieldPalette,
    brightness: Float,
    radius: Float,
    densityScale: Float,
) {
    // The trail is a flat float array of x,y pairs used as a ring of trailLength slots. Fewer than
    // two points are not drawn.
    val filled = mote.trailFilled
    if (filled < 2) return
    val capacity = mote.trailLength
    for (i in 0 until filled) {
        // Walks from oldest to newest, ending at the slot just before trailHead. With capacity 6,
        // head 2 and filled 4, the slots are 4, 5, 0, 1. Adding capacity keeps the sum
        // non-negative while filled ≤ capacity.
        val slot = (mote.trailHead - filled + i + capacity) % capacity
        val age = (i + 1f) / filled
        // Alpha grows with the square of age. With four points, the oldest gets 0.0625 of the
        // trail alpha and the newest gets all of it.
        val alpha = age * age * palette.trailAlpha * brightness
        if (alpha <= MOTE_VISIBILITY_FLOOR) continue
        val x = mote.trail[slot * 2] * densityScale
        val y = mote.trail[slot * 2 + 1] * densityScale
        scope.drawCircle(
            color = colour,
            radius = radius * (TRAIL_RADIUS_FLOOR + TRAIL_RADIUS_GAIN * age),
            center = Offset(x, y),
            alpha = alpha.coerceAtMost(1f),
            blendMode = palette.blendMode,
        )
    }
}

// Wraps any integer into the noise grid, also for negative values.
internal fun Int.wrapGridIndex(): Int {
    val remainder = this % NOISE_SIZE
    // Kotlin's % keeps the dividend's sign: −3 gives −3, which becomes 61, while 130 gives 2.
    return if (remainder < 0) remainder + NOISE_SIZE else remainder
}

/**
 * Returns the squared distance without a square root, matching the *_RADIUS_SQUARED constants
 * above.
 */
internal fun squaredDistance(one: Mote, another: Mote): Float {
    val dx = another.x - one.x
    val dy = another.y - one.y
    return dx * dx + dy * dy
}

internal fun heatBucketFor(heat: Float): Int {
    if (heat < COOL_EDGE * HEAT_DEEP_SHARE_OF_COOL) return HEAT_STOP_DEEP
    if (heat < COOL_EDGE) return HEAT_STOP_DEEP_SAGE
    // Rescales the warm range to 0..1. For example, heat 0.7 gives warmth 0.333, which falls below
    // 0.48 and picks the warm sage stop. Heat 0.55 gives 0 and picks sage; heat of 1 or more picks
    // bronze.
    val warmth = (heat - COOL_EDGE) / (1f - COOL_EDGE)
    return when {
        warmth < HEAT_SAGE_TOP -> HEAT_STOP_SAGE
        warmth < HEAT_WARM_SAGE_TOP -> HEAT_STOP_WARM_SAGE
        warmth < HEAT_EMBER_TOP -> HEAT_STOP_EMBER
        else -> HEAT_STOP_BRONZE
    }
}

internal fun smoothstep(edge0: Float, edge1: Float, value: Float): Float {
    // Computes the cubic 3t² − 2t³ on t clamped to 0..1. For example, smoothstep(0, 10, 2.5) has t
    // = 0.25 and returns 0.15625, while 5 returns 0.5.
    val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return t * t * (SMOOTHSTEP_SQUARE_TERM - SMOOTHSTEP_CUBE_TERM * t)
}

/**
 * Infinite and NaN inputs fall back to the centre, 0.5. Finite values are clamped, so 1.7 becomes
 * 1.
 */
internal fun Float.sanitizedFraction(): Float =
    if (isFinite()) coerceIn(0f, 1f) else SANITIZED_FRACTION_FALLBACK

/**
 * The when is exhaustive over MoteState, so adding a state forces a decision in each of these
 * mapping functions.
 */
internal fun steersItself(state: MoteState): Boolean = when (state) {
    MoteState.Wandering -> true
    MoteState.Darting -> true
    MoteState.Fading -> true
    MoteState.Resting -> false
    MoteState.Courting -> false
}

/**
 * Zero thrust goes to exactly the two states that steersItself rejects, Resting and Courting.
 * Darting pushes 3.5 times harder than Wandering.
 */
internal fun thrustFactorFor(state: MoteState): Float = when (state) {
    MoteState.Wandering -> WANDERING_THRUST
    MoteState.Darting -> DARTING_THRUST
    MoteState.Fading -> FADING_THRUST
    MoteState.Resting -> 0f
    MoteState.Courting -> 0f
}

/**
 * Resting alone damps at 3.4 instead of 1.4, so a resting mote loses speed faster than a moving
 * one.
 */
internal fun dampingFor(state: MoteState): Float = when (state) {
    MoteState.Wandering -> MOVING_DAMPING
    MoteState.Darting -> MOVING_DAMPING
    MoteState.Fading -> MOVING_DAMPING
    MoteState.Resting -> RESTING_DAMPING
    MoteState.Courting -> MOVING_DAMPING
}

/**
 * Only Darting raises the speed factor, to 3.4; every other state uses the cruising 2.2.
 */
internal fun speedFactorFor(state: MoteState): Float = when (state) {
    MoteState.Wandering -> CRUISING_SPEED_FACTOR
    MoteState.Darting -> DARTING_SPEED_FACTOR
    MoteState.Fading -> CRUISING_SPEED_FACTOR
    MoteState.Resting -> CRUISING_SPEED_FACTOR
    MoteState.Courting -> CRUISING_SPEED_FACTOR
}

/**
 * The Socialite cap of 3 equals MAX_FRIENDS; the other kinds allow fewer friends.
 */
internal fun friendCapFor(kind: MoteKind): Int = when (kind) {
    MoteKind.Socialite -> SOCIALITE_FRIEND_CAP
    MoteKind.Explorer -> EXPLORER_FRIEND_CAP
    MoteKind.Drifter -> DRIFTER_FRIEND_CAP
    MoteKind.Loner -> LONER_FRIEND_CAP
}

/**
 * The result is the ring capacity that drawMoteTrail reads as trailLength. Explorer uses the full
 * cap of 8 points, while Loner uses only 4.
 */
internal fun trailLengthFor(kind: MoteKind): Int = when (kind) {
    MoteKind.Socialite -> SOCIALITE_TRAIL_POINTS
    MoteKind.Explorer -> TRAIL_POINT_CAP
    MoteKind.Drifter -> DRIFTER_TRAIL_POINTS
    MoteKind.Loner -> LONER_TRAIL_POINTS
}
