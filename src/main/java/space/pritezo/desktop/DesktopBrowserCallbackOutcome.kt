package space.pritezo.desktop

/** Outcome shown on the browser callback page. */
internal enum class DesktopBrowserCallbackOutcome {
    /**
     * Each value selects one fixed title and message for the callback page.
     */
    ContinueInApp,
    Denied,
    Invalid,
}
