/*
 * Wraps a Transition so each call returns its current target state.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.Transition

class AnimateFloatTargetState(
    private val transition: Transition<*>
) : () -> Any? {
    override fun invoke(): Any? = transition.targetState
}
