/*
 * Reads a Boolean transition's target state on each call and returns it typed as Any?.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.Transition

class AnimateFloatTargetState7(
    private val transition: Transition<Boolean>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return transition.targetState
    }
}
