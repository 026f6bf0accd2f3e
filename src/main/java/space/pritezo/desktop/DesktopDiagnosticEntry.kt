/*
 * One grouped diagnostic: its fingerprint, first and latest times, and how many times it occurred.
 */
package space.pritezo.desktop

internal data class DesktopDiagnosticEntry(
    val fingerprint: DesktopDiagnosticFingerprint,
    val firstSeenAtEpochMillis: Long,
    val lastSeenAtEpochMillis: Long,
    val occurrences: Int = 1,
)
