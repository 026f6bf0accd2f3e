/*
 * Lists the three kinds of operation a connected-app operation can carry.
 */
package space.pritezo.app.data

enum class ConnectedAppOperationKind {
    Connecting,
    Checking,
    Disconnecting,
}
