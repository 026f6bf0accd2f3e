/*
 * Turns a presence's ambient targets and an attachment attention level into animated floats for
 * the classic current. Each channel eases toward its target with its own tween duration, and all
 * are returned together as one DesktopClassicCurrentState. When animations are off, every channel
 * snaps straight to its target. It must run inside composition, where Compose keeps each
 * animation's progress across recompositions.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal object DesktopClassicCurrentAnimation {
    @Composable
    fun rememberState(
        presence: DesktopConversationPresence,
        attachmentAttention: Float,
    ): DesktopClassicCurrentState {
        // Read once and remembered, so a later change is not seen until this call leaves and
        // re-enters composition.
        val animationsEnabled = remember { desktopAnimationsEnabled() }
        val targets = presence.ambientTargets()
        val phase = rememberDesktopLivingCurrentPhase(animationsEnabled)
        // These calls must stay unconditional and in a fixed order, because Compose stores each
        // animation's state by its position in composition.
        val intensity = animateTarget(
            target = targets.intensity,
            animationsEnabled = animationsEnabled,
            durationMillis = INTENSITY_ANIMATION_MILLIS,
            label = "Buddy living current intensity",
        )
        // Warmth and teal share one duration, so the two move in step when a target changes.
        val warmth = animateTarget(
            target = targets.warmth,
            animationsEnabled = animationsEnabled,
            durationMillis = COLOR_ANIMATION_MILLIS,
            label = "Buddy living current warmth",
        )
        val teal = animateTarget(
            target = targets.teal,
            animationsEnabled = animationsEnabled,
            durationMillis = COLOR_ANIMATION_MILLIS,
            label = "Buddy living current teal",
        )
        val needsYou = animateTarget(
            target = targets.needsYou,
            animationsEnabled = animationsEnabled,
            durationMillis = NEEDS_YOU_ANIMATION_MILLIS,
            label = "Buddy living current needs you",
        )
        val result = animateTarget(
            target = targets.result,
            animationsEnabled = animationsEnabled,
            durationMillis = RESULT_ANIMATION_MILLIS,
            label = "Buddy living current result",
        )
        val motion = animateTarget(
            target = targets.motion,
            animationsEnabled = animationsEnabled,
            durationMillis = MOTION_ANIMATION_MILLIS,
            label = "Buddy living current motion",
        )
        // Attention is clamped before animating, so 1.5 settles at 1; this channel uses a fixed
        // 420 ms tween rather than a named constant.
        val focus = animateFloatAsState(
            targetValue = attachmentAttention.coerceIn(0f, 1f),
            animationSpec = if (animationsEnabled) tween(420) else snap(),
            label = "Buddy living current attachment focus",
        ).value
        return DesktopClassicCurrentState(
            animationsEnabled = animationsEnabled,
            phase = phase,
            intensity = intensity,
            warmth = warmth,
            teal = teal,
            needsYou = needsYou,
            result = result,
            motion = motion,
            attachmentFocus = focus,
        )
    }

    /**
     * Uses a tween of the given length when animations are on; otherwise snap jumps straight to
     * the target. It returns only the current animated value, not the state object.
     */
    @Composable
    private fun animateTarget(
        target: Float,
        animationsEnabled: Boolean,
        durationMillis: Int,
        label: String,
    ): Float = animateFloatAsState(
        targetValue = target,
        animationSpec = if (animationsEnabled) tween(durationMillis) else snap(),
        label = label,
    ).value
}
