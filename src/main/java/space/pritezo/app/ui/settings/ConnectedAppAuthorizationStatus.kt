/*
 * Says whether a connected app's authorization is ready or expired.
 */
package space.pritezo.app.ui.settings

enum class ConnectedAppAuthorizationStatus {
    Ready,
    Expired,
}
