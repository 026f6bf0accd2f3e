package space.pritezo.desktop

import androidx.compose.runtime.MutableState

/**
 * Marks the initial conversation as rendered when the workspace switch failed.
 */
internal fun markInitialConversationIfWorkspaceSwitchFailed(
    workspaceSwitchFailed: Boolean,
    initialConversationRendered: MutableState<Boolean>,
) {
    // The flag is never reset to false; success leaves it unchanged.
    if (workspaceSwitchFailed) {
        initialConversationRendered.value = true
    }
}
