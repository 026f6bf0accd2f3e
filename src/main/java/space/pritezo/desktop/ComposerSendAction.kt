/*
 * Wraps sending the composer draft as a no-argument function that forwards its stored buffer,
 * renderer and voice controller to sendComposerDraft.
 */
package space.pritezo.desktop

internal class ComposerSendAction(
    private val editingBuffer: DesktopComposerEditingBuffer,
    private val renderer: DesktopConversationComposerRenderer,
    private val voiceInput: DesktopVoiceInputController,
) : () -> Unit {
    override fun invoke() {
        sendComposerDraft(
            editingBuffer = editingBuffer,
            renderer = renderer,
            voiceInput = voiceInput,
        )
    }
}
