package space.pritezo.desktop

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to these values.
 */
@Serializable
internal data class DesktopPreferences(
  val version: Int = 1,
  val darkTheme: Boolean = true,
  val maximized: Boolean = false,
  val floatingWindow: DesktopFloatingWindowPreferences = DesktopFloatingWindowPreferences(),
  val threadAppearances: Map<String, String> = emptyMap(),
)
