package space.pritezo.app.ui.state

/**
 * Represents the first-run account setup state.
 */
enum class AccountSetupStatus {
    /**
     * Declaration order sets ordinal values, so reordering changes any ordinal-based comparison.
     */
    Unresolved,
    Unreachable,
    Unknown,
    Pending,
    Done,
}
