package space.pritezo.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

// Fades and slides a conversation entry in the first time it shows up as the settled tail;
// entries already recorded in seenEntryIds are drawn without animation.
@Composable
private fun DesktopConversationEntryAppearance(
    entryId: String,
    isTail: Boolean,
    settled: Boolean,
    seenEntryIds: MutableSet<String>,
    animationsEnabled: Boolean,
    content: @Composable () -> Unit,
) {
    val shouldAnimate =
        remember(entryId) {
            // Keyed on entryId only, so the decision is made once per entry; later changes to
            // settled, isTail or the seen set never start or stop an animation midway.
            entryId !in seenEntryIds && settled && isTail && animationsEnabled
        }
    // The id is recorded only after composition commits, so the first composition still sees it as
    // unseen.
    SideEffect { seenEntryIds += entryId }
    if (!shouldAnimate) {
        content()
        return
    }

    var arrived by remember(entryId) { mutableStateOf(false) }
    // Flipping after the first frame makes both animations start from 0f alpha and a 10dp offset.
    LaunchedEffect(entryId) { arrived = true }
    val arrivalAlpha by
        animateFloatAsState(
            targetValue = if (arrived) 1f else 0f,
            animationSpec = tween(durationMillis = 300),
            label = "Conversation entry arrival alpha",
        )
    // The entry rises 10dp over 380ms, so it is still moving briefly after the 300ms fade ends.
    val arrivalRise by
        animateFloatAsState(
            targetValue = if (arrived) 0f else 10f,
            animationSpec = tween(durationMillis = 380),
            label = "Conversation entry arrival rise",
        )
    Box(
        modifier = Modifier
            .alpha(arrivalAlpha)
            .offset(y = arrivalRise.dp),
    ) {
        content()
    }
}
