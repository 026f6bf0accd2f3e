/*
 * Returns a Boolean transition's target state, widened to Any?, each time it is invoked.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.Transition

class AnimateFloatTargetState5(
    private val transition: Transition<Boolean>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return transition.targetState
    }
}
