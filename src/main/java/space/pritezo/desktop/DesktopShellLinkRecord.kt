/*
 * Holds one shell link's target path, working directory, icon location and icon index.
 */
package space.pritezo.desktop

import java.nio.file.Path

internal data class DesktopShellLinkRecord(
  val target: Path?,
  val workingDirectory: String,
  val iconLocation: String,
  val iconIndex: Int,
)
