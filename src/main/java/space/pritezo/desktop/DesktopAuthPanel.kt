/*
 * Names the five sign-in panels, from opening through configuration, restore and credentials to
 * authenticated.
 */
package space.pritezo.desktop

enum class DesktopAuthPanel {
    Opening,
    Configuration,
    Restore,
    Credentials,
    Authenticated,
}
