/*
 * Lists sign-in results, each with a snake_case name for diagnostics.
 */
package space.pritezo.desktop

enum class DesktopAuthOutcome(val diagnosticName: String) {
    SignedIn("signed_in"),
    SignedOut("signed_out"),
    Unavailable("unavailable"),
    NoSavedCredential("no_saved_credential"),
}
