/*
 * Hands out a Boolean transition's current segment through a no-argument function, reading it per
 * call.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.Transition

class AnimateFloatSegment6(
    private val transition: Transition<Boolean>,
) : Function0<Transition.Segment<Boolean>> {
    override fun invoke(): Transition.Segment<Boolean> {
        return transition.segment
    }
}
