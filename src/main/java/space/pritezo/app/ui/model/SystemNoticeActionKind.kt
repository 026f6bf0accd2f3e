/*
 * Enumerates the two action kinds a system notice can carry.
 */
package space.pritezo.app.ui.model

enum class SystemNoticeActionKind {
    CancelQueuedSend,
    RetrySteering,
}
