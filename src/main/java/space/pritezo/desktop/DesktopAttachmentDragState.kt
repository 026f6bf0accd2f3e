/*
 * Three drag states, with Idle kept apart from the Accepted and Rejected outcomes.
 */
package space.pritezo.desktop

enum class DesktopAttachmentDragState {
    Idle,
    Accepted,
    Rejected,
}
