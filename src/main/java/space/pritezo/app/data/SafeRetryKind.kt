/*
 * Two constants telling which operation a retry entry concerns.
 */
package space.pritezo.app.data

enum class SafeRetryKind {
    SendSessionMessage,
    StopSessionAction,
}
