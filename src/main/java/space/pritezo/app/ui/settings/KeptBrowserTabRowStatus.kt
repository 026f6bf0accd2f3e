package space.pritezo.app.ui.settings

/**
 * Declaration order sets each value's ordinal and how values compare.
 */
internal enum class KeptBrowserTabRowStatus {
    Open,
    Closing,
    CloseRequested,
}
