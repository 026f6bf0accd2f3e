package space.pritezo.desktop

/**
 * Adding a constant breaks every exhaustive `when` over this enum until it is handled there.
 */
internal enum class DesktopSetupGate {
    None,
    Holding,
    FinishSetup,
    Retry,
}
