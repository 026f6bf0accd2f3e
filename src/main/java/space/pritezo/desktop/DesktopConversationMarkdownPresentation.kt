/*
 * Markdown is either ready, or still preparing while keeping any previous result.
 */
package space.pritezo.desktop

internal sealed interface DesktopConversationMarkdownPresentation {
    data class Ready(val prepared: DesktopConversationMarkdown) : DesktopConversationMarkdownPresentation
    /**
     * previous is null when nothing has been prepared yet.
     */
    data class Preparing(val previous: DesktopConversationMarkdown?) : DesktopConversationMarkdownPresentation
}
