/*
 * Fills an area with a Skia runtime shader, feeding it size, a looping time value, theme, energy,
 * pointer position and four palette colours as uniforms.
 */
package space.pritezo.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.asComposeShader
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

internal class DesktopAmbientBrush(
    private val effect: RuntimeEffect,
    private val timeSeconds: Float,
    private val darkTheme: Boolean,
    private val energy: Float,
    private val pointerFraction: Offset,
    private val palette: DesktopAmbientPalette,
) : ShaderBrush() {

    /**
     * Builds a fresh shader for each size requested, clamping every scalar input so out-of-range
     * values never reach the effect.
     */
    override fun createShader(size: Size): Shader {
        // use closes the builder once makeShader has produced the shader.
        return RuntimeShaderBuilder(effect).use { builder ->
            builder.uniform("uResolution", size.width.coerceAtLeast(1f), size.height.coerceAtLeast(1f))
            // Time goes through desktopAmbientLoopPhase rather than as raw seconds.
            builder.uniform("uTime", desktopAmbientLoopPhase(timeSeconds))
            builder.uniform("uDark", if (darkTheme) 1f else 0f)
            builder.uniform("uEnergy", energy.coerceIn(0f, 1f))
            // Pointer is a fraction of the area, so (1.3, -0.2) is sent as (1, 0).
            builder.uniform("uPointer", pointerFraction.x.coerceIn(0f, 1f), pointerFraction.y.coerceIn(0f, 1f))
            // Each colour is sent as three RGB floats, so alpha is not passed.
            builder.uniform("uGround", palette.ground.red, palette.ground.green, palette.ground.blue)
            builder.uniform("uDeep", palette.deep.red, palette.deep.green, palette.deep.blue)
            builder.uniform("uWarm", palette.warm.red, palette.warm.green, palette.warm.blue)
            builder.uniform("uCool", palette.cool.red, palette.cool.green, palette.cool.blue)
            builder.makeShader().asComposeShader()
        }
    }
}
