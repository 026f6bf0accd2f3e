/*
 * Loads desktop preferences from a JSON file and repairs them. readPreferences decodes the text
 * with VxbeClientJson, then normalized() resets preferences from any other version to defaults,
 * drops invalid thread appearance entries and replaces bad window sizes with defaults. Blank or
 * undecodable files go to desktopQuarantineUnreadableFile, and defaults are returned.
 * desktopWindowIsReachable checks whether saved bounds still overlap a screen enough to grab the
 * window.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable
import space.pritezo.app.api.VxbeClientJson
import space.pritezo.app.ui.appearance.ThreadAppearance
import java.awt.Rectangle
import java.nio.file.Files
import java.nio.file.Path

@Serializable
internal data class DesktopPreferences(
  val version: Int = DESKTOP_PREFERENCES_VERSION,
  val darkTheme: Boolean = true,
  val maximized: Boolean = false,
  val floatingWindow: DesktopFloatingWindowPreferences = DesktopFloatingWindowPreferences(),
  val threadAppearances: Map<String, String> = emptyMap(),
)

internal const val DESKTOP_DEFAULT_WINDOW_WIDTH_DP = 1320f
internal const val DESKTOP_DEFAULT_WINDOW_HEIGHT_DP = 820f
internal const val DESKTOP_MINIMUM_WINDOW_WIDTH_DP = 780f
internal const val DESKTOP_MINIMUM_WINDOW_HEIGHT_DP = 680f

private const val DESKTOP_PREFERENCES_VERSION = 1

private const val DESKTOP_REACHABLE_WINDOW_WIDTH_PX = 120
private const val DESKTOP_REACHABLE_WINDOW_HEIGHT_PX = 40

/**
 * A version other than the current one discards every stored field instead of migrating it.
 */
internal fun DesktopPreferences.normalized(): DesktopPreferences =
    if (version == DESKTOP_PREFERENCES_VERSION) {
        copy(
            floatingWindow = floatingWindow.normalized(),
            threadAppearances =
                threadAppearances.filter { (key, value) ->
                    key.isNotBlank() && ThreadAppearance.entries.any { it.wireValue == value }
                },
        )
    } else {
        DesktopPreferences()
    }

internal fun threadAppearancePreferenceKey(
    accountId: String,
    sessionId: String,
): String? {
    val exactAccountId = accountId.trim().takeIf { it.isNotEmpty() } ?: return null
    val exactSessionId = sessionId.trim().takeIf { it.isNotEmpty() } ?: return null
    // Length prefixes keep keys unambiguous: account "ab" with session "c" gives "2:ab1:c", which
    // differs from account "a" with session "bc", giving "1:a2:bc".
    return "${exactAccountId.length}:$exactAccountId${exactSessionId.length}:$exactSessionId"
}

internal fun DesktopFloatingWindowPreferences.normalized(): DesktopFloatingWindowPreferences =
    copy(
        widthDp = widthDp.takeIf { it.isFinite() && it >= DESKTOP_MINIMUM_WINDOW_WIDTH_DP } ?: DESKTOP_DEFAULT_WINDOW_WIDTH_DP,
        heightDp =
            heightDp.takeIf { it.isFinite() && it >= DESKTOP_MINIMUM_WINDOW_HEIGHT_DP }
                ?: DESKTOP_DEFAULT_WINDOW_HEIGHT_DP,
        xDp = xDp?.takeIf { it.isFinite() },
        yDp = yDp?.takeIf { it.isFinite() },
    )

internal fun desktopWindowIsReachable(
    windowBounds: Rectangle,
    screenBounds: List<Rectangle>,
): Boolean =
    windowBounds.width > 0 &&
        windowBounds.height > 0 &&
        screenBounds.any { screen ->
            val visible = screen.intersection(windowBounds)
            // At least a 120 by 40 pixel area must lie on a single screen, so overlap split across
            // two screens does not count.
            visible.width >= DESKTOP_REACHABLE_WINDOW_WIDTH_PX &&
                visible.height >= DESKTOP_REACHABLE_WINDOW_HEIGHT_PX
        }

internal fun readPreferences(file: Path): DesktopPreferences {
    if (!Files.isRegularFile(file)) return DesktopPreferences()
    val text = runCatching { Files.readString(file) }.getOrNull()
    // A file that was read but is blank is quarantined, while a failed read leaves text null and
    // returns defaults without quarantine.
    if (text.isNullOrBlank()) {
        if (text != null) desktopQuarantineUnreadableFile(file)
        return DesktopPreferences()
    }
    return runCatching {
        VxbeClientJson.json
            .decodeFromString<DesktopPreferences>(text)
            .normalized()
    }
        .getOrElse {
            desktopQuarantineUnreadableFile(file)
            DesktopPreferences()
        }
}
