package space.pritezo.desktop

/**
 * The outcome of Clerk's rotating-token header.
 *
 * Values are fixed diagnostic labels.
 */
enum class DesktopClerkRotation(val headerChanged: String, val diagnosticName: String) {
    /**
     * Absent and Unchanged both log "none"; every later outcome reports headerChanged "yes".
     */
    Absent("absent", "none"),
    Unchanged("no", "none"),
    Saved("yes", "saved"),
    NewClient("yes", "new_client"),
    OtherClient("yes", "not_saved_other_client"),
    Unreadable("yes", "not_saved_unreadable"),
    SignedOut("yes", "not_saved_signed_out"),
}
