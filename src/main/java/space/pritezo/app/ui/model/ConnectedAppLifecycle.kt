/*
 * Lists the UI states of an app; ConnectedApp defaults to one active connection only for
 * Connected.
 */
package space.pritezo.app.ui.model

/** UI-ready connected app state. */
enum class ConnectedAppLifecycle {
    Available,
    Connecting,
    WaitingForApproval,
    Checking,
    Connected,
    Disconnecting,
    NeedsAttention,
    Unavailable,
}
