/*
 * Merges a completed voice transcript into the composer draft, updates the renderer with it and
 * acknowledges the result; other voice states are ignored.
 */
package space.pritezo.desktop

import androidx.compose.runtime.State

internal fun applyVoiceInputResult(
    editingBuffer: DesktopComposerEditingBuffer,
    renderer: DesktopConversationComposerRenderer,
    voiceInput: DesktopVoiceInputController,
    voiceInputState: State<DesktopVoiceInputState>,
) {
    // The as? cast yields null for any other state, skipping the merge.
    val completedState = voiceInputState.value as? DesktopVoiceInputState.Completed
    if (completedState != null) {
        val mergedDraft = desktopMergeTranscript(editingBuffer.text, completedState.transcript)
        editingBuffer.replace(mergedDraft)
        renderer.onDraftChange(mergedDraft)
        voiceInput.acknowledgeResult()
    }
}
