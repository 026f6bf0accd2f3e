package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.ScreenState

/**
 * Draws a settings section's [state]: [content] once it is loaded, and the section's own line for
 * every other state. Rejections and failures show the message they carry.
 */
@Composable
internal fun <T> DesktopSectionStates(
    state: ScreenState<T>,
    loadingMessage: String,
    emptyMessage: String,
    staleMessage: String,
    unauthorizedMessage: String,
    content: @Composable (T) -> Unit,
) {
    when (state) {
        is ScreenState.Loaded -> content(state.content)
        ScreenState.Idle,
        ScreenState.Loading,
        -> DesktopLoading(loadingMessage)
        ScreenState.Empty -> DesktopStatusMessage(emptyMessage, isError = false)
        ScreenState.Offline -> DesktopStatusMessage(staleMessage, isError = true)
        ScreenState.NeedsSignIn -> DesktopStatusMessage(unauthorizedMessage, isError = true)
        is ScreenState.ServerRejected -> DesktopStatusMessage(state.message, isError = true)
        is ScreenState.Limited -> DesktopStatusMessage(state.message, isError = true)
        is ScreenState.UnexpectedFailure -> DesktopStatusMessage(state.message, isError = true)
    }
}

/** A small spinner beside the line saying what is loading. */
@Composable
internal fun DesktopLoading(message: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DesktopProgress(contentDescription = message, modifier = Modifier.size(16.dp))
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
