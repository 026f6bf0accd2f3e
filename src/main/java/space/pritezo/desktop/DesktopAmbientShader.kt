/*
 * Holds the SKSL source for the animated desktop backdrop and the Kotlin helpers that feed it. The
 * shader scales each pixel to 0..1 and builds a domain-warped noise field from five octaves. It
 * mixes the caller's deep and ground colours by that field, then adds a key light from one
 * drifting Gaussian well and a pointer well, plus a fainter fill from a second drifting well. It
 * finishes with a vignette that applies at night and grain weighted toward the darks. Its motion
 * depends on cos and sin of uTime, so the wrapped angle from desktopAmbientLoopPhase makes the
 * animation loop. desktopAmbientPalette supplies the four colour uniforms, and
 * withDesktopAmbientShaderRuntime bounds how long the compiled effect lives.
 */
package space.pritezo.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import space.pritezo.app.ui.appearance.ThreadAppearance

/**
 * The desktop Buddy Breath, as a living surface rather than a painted gradient.
 *
 * Three light wells drift across a domain-warped noise field, so the folds of
 * the ground move on their own and the light gathers in the folds it touches.
 * Grain is weighted toward the shadows and, at night, the edges are vignetted,
 * which is what keeps this reading as material instead of as a filter.
 */
internal const val AMBIENT_SKSL = """
uniform float2 uResolution;
uniform float  uTime;
uniform float  uDark;      // 1 = night, 0 = day
uniform float  uEnergy;    // 0 = calm, 1 = Buddy is moving
uniform float2 uPointer;   // 0..1 across the surface
// Palette arrives as data so one field serves every thread appearance.
uniform float3 uGround;    // the lit ground
uniform float3 uDeep;      // the folds
uniform float3 uWarm;      // primary light
uniform float3 uCool;      // counterlight

// -- value noise ----------------------------------------------------------
float hash(float2 p) {
    p = fract(p * float2(123.34, 456.21));
    p += dot(p, p + 45.32);
    return fract(p.x * p.y);
}

float noise(float2 p) {
    float2 i = floor(p);
    float2 f = fract(p);
    float2 u = f * f * (3.0 - 2.0 * f);
    float a = hash(i);
    float b = hash(i + float2(1.0, 0.0));
    float c = hash(i + float2(0.0, 1.0));
    float d = hash(i + float2(1.0, 1.0));
    return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);
}

float fbm(float2 p) {
    float v = 0.0;
    float amp = 0.5;
    for (int i = 0; i < 5; i++) {
        v += amp * noise(p);
        p *= 2.02;
        amp *= 0.5;
    }
    return v;
}

// A soft light well. Distance is squashed so wells read as broad volumes
// rather than round spotlights.
float well(float2 uv, float2 centre, float radius) {
    float2 d = uv - centre;
    d.x *= 1.35;
    float dist = length(d);
    return exp(-dist * dist / max(radius * radius, 0.0001));
}

half4 main(float2 fragCoord) {
    float2 uv = fragCoord / uResolution;
    float aspect = uResolution.x / max(uResolution.y, 1.0);
    float2 p = float2(uv.x * aspect, uv.y);

    float phase = uTime;
    float2 cycle = float2(cos(phase), sin(phase));
    float2 counterCycle = float2(cos(phase * 2.0 + 0.7), sin(phase * 2.0 + 0.7));

    // Domain warp: the field folds through itself, which is what makes it read
    // as moving material rather than a scrolling texture.
    float2 q = float2(fbm(p * 1.6 + cycle * 1.4),
                       fbm(p * 1.6 + float2(4.7, 2.3) + counterCycle * 1.1));
    float2 r = float2(fbm(p * 2.1 + q * 1.4 + float2(1.7, 9.2) + cycle * 0.9),
                       fbm(p * 2.1 + q * 1.4 + float2(8.3, 2.8) - counterCycle * 0.8));
    float field = fbm(p * 1.9 + r * 1.1);

    // Two drifting wells plus a third that leans toward the pointer.
    float2 c1 = float2(0.30 * aspect + 0.06 * cycle.x, 0.28 + 0.05 * cycle.y);
    float2 c2 = float2(0.78 * aspect - 0.05 * counterCycle.x, 0.74 + 0.06 * counterCycle.y);
    float2 c3 = float2(uPointer.x * aspect, uPointer.y);

    float energy = clamp(uEnergy, 0.0, 1.0);
    float w1 = well(p, c1, 0.42 + 0.05 * energy);
    float w2 = well(p, c2, 0.36);
    float w3 = well(p, c3, 0.30) * (0.18 + 0.22 * energy);

    // -- palette ----------------------------------------------------------
    // Supplied by the caller per thread appearance, so adding a look is a data
    // change rather than another branch in here or another painted renderer.
    half3 ground = half3(uGround);
    half3 deep   = half3(uDeep);
    half3 bronze = half3(uWarm);
    half3 sage   = half3(uCool);

    // Base ground. A wide, soft transfer rather than a hard ramp: the eye reads
    // a gentle gradient as depth and a steep one as a shape sitting on top.
    float body = smoothstep(0.18, 0.92, field);
    half3 col = mix(deep, ground, half(body));

    // One key light and one much fainter fill. An earlier revision had three
    // comparable sources; competing highlights read as decoration, while a
    // single dominant source with a whisper of counterlight reads as a room.
    // Day is held far back — a busy light ground is the fastest way to look
    // cheap, so in light mode this is barely more than a breath of warmth.
    float lightScale = mix(0.16, 1.0, uDark);
    float key  = (w1 + w3 * 0.45) * (0.30 + 0.22 * energy) * lightScale;
    float fill = w2 * 0.24 * lightScale;

    // Light pools in the folds instead of lying flat across them.
    float pooling = 0.45 + 0.70 * body;
    col += bronze * half(key  * pooling);
    col += sage   * half(fill * pooling);

    // Depth carries a little colour temperature: recesses cool slightly, lit
    // areas warm slightly. Real light does this, it costs nothing, and it is
    // most of what separates a rendered surface from a gradient.
    float warmShift = (body - 0.5) * 0.045 * lightScale;
    col.r += half(warmShift);
    col.b -= half(warmShift * 0.7);

    // Vignette, night only. In light mode a darkened rim reads as a vignette
    // filter; in a dark room it reads as the room having edges.
    float2 vc = uv - 0.5;
    float vig = 1.0 - smoothstep(0.38, 1.02, length(vc) * 1.22);
    col *= half(mix(1.0, mix(1.0, 0.82 + 0.18 * vig, uDark), 0.9));

    // Grain, weighted toward the shadows. Uniform grain looks like a filter;
    // sensor and film noise both live in the darks, so tying amplitude to
    // luminance is what makes this read as material rather than an overlay.
    // It also dithers the gradient so wide flat areas do not band on 8-bit.
    float luma = dot(float3(col.r, col.g, col.b), float3(0.2126, 0.7152, 0.0722));
    float grainAmount = mix(0.0125, 0.0035, clamp(luma * 1.35, 0.0, 1.0));
    float g = hash(fragCoord + cycle * 97.13) - 0.5;
    col += half3(half(g * grainAmount));

    return half4(clamp(col, 0.0, 1.0), 1.0);
}
"""

/**
 * This default is what any reader sees outside a provider: no compiled effect and no failure
 * event. Consumers must therefore handle a null effect even when nothing failed. Because this is a
 * static local, providing a new value recomposes everything under the provider rather than only
 * the readers.
 */
internal val LocalDesktopAmbientShaderRuntime: ProvidableCompositionLocal<DesktopAmbientShaderRuntime> =
    staticCompositionLocalOf<DesktopAmbientShaderRuntime> {
        DesktopAmbientShaderRuntime(effect = null, failureEvent = null)
    }

/**
 * Runs [block] with a fresh shader compilation and shuts the compile worker
 * down once the block returns.
 */
internal fun <R> withDesktopAmbientShaderRuntime(block: (DesktopAmbientShaderCompilation) -> R): R {
    // Constructing the compilation starts its worker thread, so compiling runs while block
    // proceeds. Block gets the result by calling await, which waits until the worker settles.
    val compilation = DesktopAmbientShaderCompilation()
    return try {
        // The value is returned only after the finally block has shut the worker down.
        block(compilation)
    } finally {
        // This runs even if block throws. shutdown releases the worker and joins it, and the
        // worker then closes the effect, so nothing may keep drawing with an effect obtained
        // inside block after this returns.
        compilation.shutdown()
    }
}

/**
 * Captures a SKSL compile failure as a diagnostic event name.
 */
internal fun desktopAmbientShaderCompileFailureEvent(throwable: Throwable): String =
    "ambient_shader_compile_failed_${desktopDiagnosticThrowableCode(throwable)}"

/**
 * Maps wall-clock seconds to an angle in [0, 2π) that repeats every
 * DESKTOP_AMBIENT_PERIOD_SECONDS.
 */
internal fun desktopAmbientLoopPhase(seconds: Float): Float {
    // Kotlin's % keeps the dividend's sign, so adding the period and taking % again folds
    // negatives into range: -10 stays -10, becomes 187, and ends as 187. The outer % also catches
    // a sum that rounds to exactly 197 in Float.
    val wrapped = ((seconds % DESKTOP_AMBIENT_PERIOD_SECONDS) + DESKTOP_AMBIENT_PERIOD_SECONDS) %
        DESKTOP_AMBIENT_PERIOD_SECONDS
    // Scales the wrapped value to radians: 400 seconds wraps to 6, and 6 / 197 × 2π ≈ 0.191.
    return ((wrapped / DESKTOP_AMBIENT_PERIOD_SECONDS) * TWO_PI)
}

/**
 * The shader uses uTime only through cos and sin, in the warp, the well drift and the grain
 * offset. A phase built from this period therefore makes the whole surface repeat after this many
 * seconds.
 */
internal const val DESKTOP_AMBIENT_PERIOD_SECONDS = 197f

/**
 * A Float copy of 2π, so the phase arithmetic stays in Float.
 */
private const val TWO_PI = (2.0 * PI).toFloat()

/**
 * Picks the ambient palette for a thread appearance, night or day.
 */
internal fun desktopAmbientPalette(appearance: ThreadAppearance, darkTheme: Boolean): DesktopAmbientPalette {
    // The pair is chosen first and then narrowed by darkTheme, so each branch only has to name its
    // two palettes.
    val dark: DesktopAmbientPalette
    val light: DesktopAmbientPalette
    // Both vals must be definitely assigned and there is no else branch, so the listed cases must
    // cover every appearance. A new appearance fails to compile here until it gets a pair.
    when (appearance) {
        // Classic and MoteDrift share one pair of palettes.
        ThreadAppearance.Classic, ThreadAppearance.MoteDrift -> {
            dark = classicDarkAmbientPalette
            light = classicLightAmbientPalette
        }
        ThreadAppearance.SilkVeil -> {
            dark = silkVeilDarkAmbientPalette
            light = silkVeilLightAmbientPalette
        }
        ThreadAppearance.ThinkingLattice -> {
            dark = thinkingLatticeDarkAmbientPalette
            light = thinkingLatticeLightAmbientPalette
        }
        ThreadAppearance.PresenceHalo -> {
            dark = presenceHaloDarkAmbientPalette
            light = presenceHaloLightAmbientPalette
        }
    }
    return if (darkTheme) dark else light
}

private val classicDarkAmbientPalette = DesktopAmbientPalette(
    ground = Color(0xFF0C0F0D),
    deep = Color(0xFF050706),
    warm = Color(0xFF8A5024),
    cool = Color(0xFF2A4A40),
)
private val classicLightAmbientPalette = DesktopAmbientPalette(
    ground = Color(0xFFF3F4F0),
    deep = Color(0xFFE9EBE4),
    warm = Color(0xFFB08A5E),
    cool = Color(0xFFAAB6A8),
)

private val silkVeilDarkAmbientPalette = DesktopAmbientPalette(
    ground = Color(0xFF0E0C0A),
    deep = Color(0xFF060504),
    warm = Color(0xFFA85E2E),
    cool = Color(0xFF5A6845),
)
private val silkVeilLightAmbientPalette = DesktopAmbientPalette(
    ground = Color(0xFFF5F0E6),
    deep = Color(0xFFEDE5D6),
    warm = Color(0xFFC67139),
    cool = Color(0xFFAFB79A),
)

private val thinkingLatticeDarkAmbientPalette = DesktopAmbientPalette(
    ground = Color(0xFF090C0F),
    deep = Color(0xFF040608),
    warm = Color(0xFFB9905A),
    cool = Color(0xFF33505C),
)
private val thinkingLatticeLightAmbientPalette = DesktopAmbientPalette(
    ground = Color(0xFFF1F3F4),
    deep = Color(0xFFE6EAEC),
    warm = Color(0xFFB2916C),
    cool = Color(0xFFA3B4BE),
)

private val presenceHaloDarkAmbientPalette = DesktopAmbientPalette(
    ground = Color(0xFF100C09),
    deep = Color(0xFF070504),
    warm = Color(0xFFC49A62),
    cool = Color(0xFF6B3A18),
)
private val presenceHaloLightAmbientPalette = DesktopAmbientPalette(
    ground = Color(0xFFF6F1E9),
    deep = Color(0xFFEDE6D9),
    warm = Color(0xFFC0996E),
    cool = Color(0xFFB59273),
)
