/*
 * Holds fixed strings and two formatters for update-card text; callers pick the constant or
 * formatter that matches the current update state, and nothing here keeps state.
 */
package space.pritezo.desktop

// User-facing text of the desktop update flow.
internal object DesktopUpdateCopy {
  fun cardTitle(appVersion: String): String = "App updates · v$appVersion"

  const val CHECK_ACTION = "Check for updates"

  const val CHECKING = "Checking for updates…"

  const val UP_TO_DATE = "You're on the latest version."

  const val IDLE_DETAIL =
    "Updates download in the background and finish when you restart, whenever suits you."

  fun downloadingDetail(progress: Float): String {
    // Progress is a fraction: 0.425 gives 42.5, truncated to 42; values outside 0..1 clamp to 0%
    // or 100%.
    val percent = (progress * 100).toInt().coerceIn(0, 100)
    return "Downloading the update… $percent%"
  }

  const val RESTART_ACTION = "Restart to update"

  fun readyDetail(
    version: String,
    notes: String,
  ): String =
    buildString {
      append("Version $version is ready.")
      // Blank notes are skipped, so the detail ends after the version sentence with no trailing
      // space.
      if (notes.isNotBlank()) {
        append(" $notes")
      }
    }

  const val CRITICAL_READY = "An important update is ready. Restart when you can."

  const val FAILURE = "The update check didn't work. It will try again later."

  const val PREPARING = "Checking the download…"

  const val RESTARTING = "Opening the new version."

  const val RESTART_FAILED =
    "The new version couldn't open. This window stayed available, so you can try again."
}
