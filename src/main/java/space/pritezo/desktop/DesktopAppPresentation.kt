/*
 * Groups the theme state, callbacks, controllers and stores that the desktop interface needs into
 * one immutable value, so they can be passed around together.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.model.SavedItem

/**
 * As a data class it gets property-wise equality and copy; savedFileStatus and
 * developerDiagnostics are nullable.
 */
internal data class DesktopAppPresentation(
    val darkTheme: Boolean,
    val onDarkThemeChange: (Boolean) -> Unit,
    val savedFileStatus: String?,
    val onOpenSavedItem: (SavedItem) -> Unit,
    val savedFilePreview: DesktopSavedFilePreviewController,
    val updates: DesktopUpdatesSection,
    val onSignOut: () -> Unit,
    val preferencesStore: DesktopPreferencesStore,
    val developerDiagnostics: DesktopDeveloperDiagnostics?,
    val webSetupUrl: String,
)
