/*
 * Display states for the connected apps catalog, from loading to content.
 */
package space.pritezo.app.ui.settings

enum class ConnectedAppsCatalogStatus {
    Loading,
    Offline,
    NeedsSignIn,
    Failure,
    EmptyLibrary,
    Content,
}
