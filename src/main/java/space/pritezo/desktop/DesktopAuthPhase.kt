/*
 * Names the authentication stages, each paired with a snake_case diagnostic name.
 */
package space.pritezo.desktop

enum class DesktopAuthPhase(val diagnosticName: String) {
    Restore("restore"),
    Activation("activation"),
    Refresh("refresh"),
    ClientApiRefusal("client_api_refusal"),
}
