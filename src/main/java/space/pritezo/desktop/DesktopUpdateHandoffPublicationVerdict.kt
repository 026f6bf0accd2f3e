package space.pritezo.desktop

/** Verdict of the update handoff publication gate, with the process exit code that reports it. */
internal enum class DesktopUpdateHandoffPublicationVerdict(
    val exitCode: Int,
) {
    /**
     * Codes 3 to 6 must match the HANDOFF_GATE exit constants.
     */
    Accepted(0),
    NotReadyInTime(3),
    ExitedBeforeReady(4),
    FixtureUnavailable(5),
    UpdatesNotConfigured(6),
}
