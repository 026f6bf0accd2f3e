/*
 * Pairs a pending handoff open with the host attached for it.
 */
package space.pritezo.desktop

internal data class DesktopLiveHandoffCreation(
    val pending: PendingDesktopLiveHandoffOpen,
    val host: AttachedDesktopLiveHandoffHost,
)
