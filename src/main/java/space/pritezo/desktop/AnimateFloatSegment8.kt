/*
 * Wraps a Boolean transition so each invocation returns its segment as it stands at that moment.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.Transition

class AnimateFloatSegment8(
    private val transition: Transition<Boolean>,
) : Function0<Transition.Segment<Boolean>> {
    override fun invoke(): Transition.Segment<Boolean> {
        return transition.segment
    }
}
