/*
 * Names the two desktop pane layouts: Focus and ConversationAndRail.
 */
package space.pritezo.desktop

internal enum class DesktopPaneMode {
    Focus,
    ConversationAndRail,
}
