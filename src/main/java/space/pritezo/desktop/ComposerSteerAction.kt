/*
 * Wraps steering with the composer draft as a no-argument function that hands its stored buffer,
 * voice controller and renderer to steerComposerDraft.
 */
package space.pritezo.desktop

internal class ComposerSteerAction(
    private val editingBuffer: DesktopComposerEditingBuffer,
    private val voiceInput: DesktopVoiceInputController,
    private val renderer: DesktopConversationComposerRenderer,
) : () -> Unit {
    override fun invoke() {
        steerComposerDraft(
            editingBuffer = editingBuffer,
            voiceInput = voiceInput,
            renderer = renderer,
        )
    }
}
