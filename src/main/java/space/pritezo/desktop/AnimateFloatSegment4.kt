/*
 * Exposes a Boolean transition's current segment as a no-argument function, read again on each
 * call.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.Transition

class AnimateFloatSegment4(
    private val transition: Transition<Boolean>,
) : Function0<Transition.Segment<Boolean>> {
    override fun invoke(): Transition.Segment<Boolean> {
        return transition.segment
    }
}
