/*
 * Pairs a possibly absent Skia runtime effect with an optional failure event string.
 */
package space.pritezo.desktop

import org.jetbrains.skia.RuntimeEffect

internal data class DesktopAmbientShaderRuntime(
    val effect: RuntimeEffect?,
    val failureEvent: String?,
)
