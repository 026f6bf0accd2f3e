/*
 * Four outcome constants; declaration order fixes their ordinals, NotPending being 0.
 */
package space.pritezo.app.data

enum class SafeRetryCancellationOutcome {
    NotPending,
    Canceled,
    CanceledWhileSending,
    AlreadyAccepted,
}
