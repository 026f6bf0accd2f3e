/*
 * Same send path as ComposerSendAction, as a separate no-argument function; each invocation
 * forwards buffer, renderer and voice controller to sendComposerDraft.
 */
package space.pritezo.desktop

internal class ComposerSendShortcutAction(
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
