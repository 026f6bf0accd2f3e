/*
 * Three follow choices for a conversation: do nothing, snap, or animate.
 */
package space.pritezo.desktop

enum class DesktopConversationFollowAction {
    None,
    Snap,
    Animate,
}
