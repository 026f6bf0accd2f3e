package space.pritezo.desktop

import androidx.compose.runtime.MutableFloatState

/**
 * Per-frame clock: converts the frame timestamp into a delta, advances [field], and publishes the
 * fleet-wide twinkle phase.
 */
internal class MoteFieldClock(
    private val field: MoteField,
    private val twinkleSeconds: MutableFloatState,
) : (Long) -> Unit {
    private var previousFrameNanos = 0L

    override fun invoke(frameNanos: Long) {
        // The first frame only records its timestamp. Stepping against 0 would pass a huge delta.
        // Frames 16_666_667 ns apart give about 0.0167 s.
        if (previousFrameNanos != 0L) {
            field.step((frameNanos - previousFrameNanos) / 1_000_000_000f)
            twinkleSeconds.floatValue = field.twinkleSeconds
        }
        previousFrameNanos = frameNanos
    }
}
