package space.pritezo.desktop

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

internal object DesktopMotion {
    fun <T> resistant(): FiniteAnimationSpec<T> = spring(dampingRatio = 0.82f, stiffness = 400f)
    /**
     * Low damping with very high stiffness settles fast with a visible overshoot.
     */
    fun <T> responsive(): FiniteAnimationSpec<T> = spring(dampingRatio = 0.55f, stiffness = 10_000f)
    fun <T> calm(): FiniteAnimationSpec<T> = tween(180)

    fun <T> layerSettle(enabled: Boolean): FiniteAnimationSpec<T> =
        if (enabled) spring(dampingRatio = 0.78f, stiffness = 420f) else snap()

    const val SHIMMER_PERIOD_MILLIS = 1450
    const val PRESSED_SCALE = 0.972f
    const val HOVER_ALPHA = 1f
    const val REST_ALPHA = 0.86f

}
