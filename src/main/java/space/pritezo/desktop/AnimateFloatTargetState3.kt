/*
 * Exposes a Boolean transition's target state, typed as Any?, through a no-argument function.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.Transition

class AnimateFloatTargetState3(
    private val transition: Transition<Boolean>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return transition.targetState
    }
}
