/*
 * Keeps desktop preferences in memory, loaded once from a JSON file, and saves every change back
 * to that file. Each public method is synchronized on the store, so reading and copying the
 * current snapshot cannot interleave between threads. Updates build a changed copy, and write
 * normalizes it, saves it atomically and only then adopts it. Thread appearances are stored per
 * account and session, and the default Classic appearance is left out of the map.
 */
package space.pritezo.desktop

import space.pritezo.app.api.VxbeClientJson
import space.pritezo.app.ui.appearance.ThreadAppearance
import java.nio.file.Path

internal class DesktopPreferencesStore(
    private val file: Path = DesktopAppData.root.resolve("desktop-preferences.json"),
) {
    /**
     * Set at construction, and afterwards replaced only by write after a successful save.
     */
    private var current: DesktopPreferences = readPreferences(file)

    @Synchronized
    fun snapshot(): DesktopPreferences = current

    @Synchronized
    fun updateTheme(darkTheme: Boolean) {
        write(current.copy(darkTheme = darkTheme))
    }

    @Synchronized
    fun updateWindow(
        maximized: Boolean,
        floatingWindow: DesktopFloatingWindowPreferences? = null,
    ) {
        write(
            current.copy(
                maximized = maximized,
                floatingWindow = floatingWindow?.normalized() ?: current.floatingWindow,
            ),
        )
    }

    @Synchronized
    fun clearFloatingPosition() {
        write(
            current.copy(
                floatingWindow =
                    current.floatingWindow.copy(xDp = null, yDp = null),
            ),
        )
    }

    @Synchronized
    fun threadAppearance(
        accountId: String,
        sessionId: String,
    ): ThreadAppearance =
        ThreadAppearance.fromWire(
            threadAppearancePreferenceKey(accountId, sessionId)
                ?.let(current.threadAppearances::get),
        )

    @Synchronized
    fun updateThreadAppearance(
        accountId: String,
        sessionId: String,
        appearance: ThreadAppearance,
    ) {
        // When no usable key exists, nothing is stored or written.
        val key = threadAppearancePreferenceKey(accountId, sessionId) ?: return
        val nextAppearances =
            if (appearance == ThreadAppearance.Classic) {
                current.threadAppearances - key
            } else {
                current.threadAppearances + (key to appearance.wireValue)
            }
        write(current.copy(threadAppearances = nextAppearances))
    }

    @Synchronized
    fun retainThreadAppearances(
        accountId: String,
        sessionIds: Set<String>,
    ) {
        val exactAccountId = accountId.trim().takeIf { it.isNotEmpty() } ?: return
        // For account "ab" the prefix is "2:ab". Only keys with this prefix are dropped, and only
        // if they are not among the kept sessions' keys, so other accounts' entries stay.
        val accountKeyPrefix = "${exactAccountId.length}:$exactAccountId"
        val retainedKeys =
            sessionIds.mapNotNull { threadAppearancePreferenceKey(exactAccountId, it) }.toSet()
        val nextAppearances =
            current.threadAppearances.filterKeys { key ->
                !key.startsWith(accountKeyPrefix) || key in retainedKeys
            }
        // The file is not rewritten when no entry was dropped.
        if (nextAppearances != current.threadAppearances) {
            write(current.copy(threadAppearances = nextAppearances))
        }
    }

    private fun write(next: DesktopPreferences) {
        val normalized = next.normalized()
        // A failed save is swallowed, and current keeps the last saved snapshot.
        runCatching {
            desktopAtomicWriteText(
                file = file,
                text =
                    VxbeClientJson.json.encodeToString(
                        DesktopPreferences.serializer(),
                        normalized,
                    ),
            )
        }.onSuccess { current = normalized }
    }
}
