package space.pritezo.app.ui.settings

/**
 * One short line shown on a settings card. [attention] marks a line that
 * needs a look.
 */
data class SettingsHomeChip(
    val text: String,
    val attention: Boolean = false,
)
