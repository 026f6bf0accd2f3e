/*
 * Defines shared animation presets and applies them through composables and modifiers for shimmer
 * placeholders, press and hover feedback, fade reveals, lazy-list item placement and vertical
 * unfolding. Most helpers take an enabled flag and, when it is false, use snap or no transition,
 * so values jump straight to their targets. rememberDesktopAnimationsEnabled supplies that flag,
 * computed once per call site.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal object DesktopMotion {
    /**
     * High damping with moderate stiffness settles with little overshoot.
     */
    fun <T> resistant(): FiniteAnimationSpec<T> = spring(dampingRatio = 0.82f, stiffness = 400f)
    /**
     * Low damping overshoots visibly, while the very high stiffness makes that overshoot finish
     * almost at once.
     */
    fun <T> responsive(): FiniteAnimationSpec<T> = spring(dampingRatio = 0.55f, stiffness = 10_000f)
    fun <T> calm(): FiniteAnimationSpec<T> = tween(180)

    /**
     * When disabled, snap jumps to the target in a single frame.
     */
    fun <T> layerSettle(enabled: Boolean): FiniteAnimationSpec<T> =
        if (enabled) spring(dampingRatio = 0.78f, stiffness = 420f) else snap()

    const val SHIMMER_PERIOD_MILLIS = 1450
    /**
     * Shrinks a pressed control by about 3 percent.
     */
    const val PRESSED_SCALE = 0.972f
    const val HOVER_ALPHA = 1f
    const val REST_ALPHA = 0.86f

}

@Composable
internal fun rememberDesktopAnimationsEnabled(): Boolean {
    // remember keeps the first result, so desktopAnimationsEnabled is not called again on
    // recomposition.
    return remember { desktopAnimationsEnabled() }
}

@Composable
internal fun desktopShimmerBrush(
    baseColor: Color,
    highlightColor: Color,
    enabled: Boolean,
    widthPx: Float = 340f,
): Brush {
    if (!enabled) {
        // Two stops of the same color draw a flat fill, so the disabled path returns a Brush
        // without starting an infinite transition.
        return Brush.linearGradient(listOf(baseColor, baseColor))
    }

    val transition = rememberInfiniteTransition(label = "Desktop shimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = DesktopMotion.SHIMMER_PERIOD_MILLIS,
                easing = LinearEasing,
            ),
        ),
        label = "Desktop shimmer sweep",
    )
    // The highlight band is widthPx wide and travels twice that far each period. With widthPx 340,
    // start moves from -340 at progress 0 to 340 at progress 1, so the band enters from the left
    // and leaves past x = 680.
    val sweepTravel = widthPx * 2f
    val start = progress * sweepTravel - widthPx
    return Brush.linearGradient(
        colors = listOf(baseColor, highlightColor, baseColor),
        start = Offset(start, 0f),
        end = Offset(start + widthPx, 0f),
    )
}

@Composable
internal fun Modifier.desktopPressBounce(
    interactionSource: InteractionSource,
    enabled: Boolean,
): Modifier {
    val isPressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (enabled && isPressed) DesktopMotion.PRESSED_SCALE else 1f,
        animationSpec = if (enabled) DesktopMotion.responsive() else snap(),
        label = "Desktop press bounce",
    )
    return scale(pressScale)
}

@Composable
internal fun Modifier.desktopHoverLift(
    interactionSource: InteractionSource,
    enabled: Boolean,
): Modifier {
    val isHovered by interactionSource.collectIsHoveredAsState()
    val hoverAlpha by animateFloatAsState(
        targetValue = if (isHovered) DesktopMotion.HOVER_ALPHA else DesktopMotion.REST_ALPHA,
        animationSpec = if (enabled) DesktopMotion.calm() else snap(),
        label = "Desktop hover lift",
    )
    return alpha(hoverAlpha)
}

@Composable
internal fun Modifier.desktopQuietReveal(
    visible: Boolean,
    animationsEnabled: Boolean,
): Modifier {
    val revealAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = if (animationsEnabled) DesktopMotion.calm() else snap(),
        label = "Desktop quiet reveal",
    )
    return alpha(revealAlpha)
}

internal fun desktopWingWidthSpec(enabled: Boolean): AnimationSpec<Dp> {
    // When disabled, width changes jump instantly instead of springing.
    return if (enabled) DesktopMotion.resistant() else snap()
}

internal fun LazyItemScope.desktopItemSettle(enabled: Boolean): Modifier {
    return if (enabled) {
        // Items fade in and out over the fixed tween and spring to new positions when the list
        // reorders.
        Modifier.animateItem(
            fadeInSpec = DesktopMotion.calm(),
            placementSpec = DesktopMotion.resistant(),
            fadeOutSpec = DesktopMotion.calm(),
        )
    } else {
        // The bare Modifier adds no item animation, so items appear, move and disappear instantly.
        Modifier
    }
}

@Composable
internal fun DesktopUnfold(
    visible: Boolean,
    animationsEnabled: Boolean,
    content: @Composable () -> Unit,
) {
    // Enter and exit pair a vertical expand or shrink with a fade. With animations off, None shows
    // and removes the content immediately.
    AnimatedVisibility(
        visible = visible,
        enter = if (animationsEnabled) {
            expandVertically(DesktopMotion.resistant())
                .plus(fadeIn(DesktopMotion.calm()))
        } else {
            EnterTransition.None
        },
        exit = if (animationsEnabled) {
            shrinkVertically(DesktopMotion.resistant())
                .plus(fadeOut(DesktopMotion.calm()))
        } else {
            ExitTransition.None
        },
    ) {
        content()
    }
}
