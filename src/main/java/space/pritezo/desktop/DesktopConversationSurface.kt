package space.pritezo.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

private suspend fun CoroutineScope.recordPersonMessage(
    personHasSentMessage: Boolean,
    state: DesktopConversationFrameState,
) {
    // This only ever sets the flag; a false argument leaves an earlier true in place.
    if (personHasSentMessage) {
        state.roomHadPersonMessage = true
    }
}

private suspend fun AwaitPointerEventScope.trackPointerTarget(
    state: DesktopConversationFrameState,
) {
    // Loops until the awaiting coroutine is cancelled; there is no other exit.
    while (true) {
        val pointerEvent = awaitPointerEvent()
        // Events with no pointer changes are skipped. A zero width or height is divided as 1, so
        // the result stays finite.
        val pointer = pointerEvent.changes.firstOrNull() ?: continue
        // Pointer position normalized to the 0..1 range of the surface size.
        val nextTarget =
            Offset(
                x = (pointer.position.x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f),
                y = (pointer.position.y / size.height.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f),
            )
        val currentTarget = state.pointerTarget
        // Ignore tiny movements to avoid needless state updates.
        if (abs(nextTarget.x - currentTarget.x) > 0.008f || abs(nextTarget.y - currentTarget.y) > 0.008f) {
            state.pointerTarget = nextTarget
        }
    }
}
