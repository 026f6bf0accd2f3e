package space.pritezo.desktop

/**
 * Holds a pending open together with its attached host.
 */
private data class DesktopLiveHandoffCreation(
    val pending: PendingDesktopLiveHandoffOpen,
    val host: AttachedDesktopLiveHandoffHost,
)
