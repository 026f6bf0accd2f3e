/*
 * Phases an exact-value input moves through, set by its reducer.
 */
package space.pritezo.app.ui.state

enum class QuickCheckExactValueStatus {
    Editing,
    Submitting,
    RetryAvailable,
    Submitted,
    Error,
}
