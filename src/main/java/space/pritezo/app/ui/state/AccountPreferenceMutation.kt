package space.pritezo.app.ui.state

/**
 * Identifies which Settings preference owns a dispatched mutation.
 */
internal enum class AccountPreferenceMutation {
    /**
     * Only capability and email-notice preferences are listed; AI content observability has no
     * entry.
     */
    Capability,
    EmailNotice,
}
