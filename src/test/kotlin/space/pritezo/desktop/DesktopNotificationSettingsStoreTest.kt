/*
 * A fresh Preferences node reports notifications as on. OffScreenAttentionTracker asks for
 * attention when a hidden app's thread gains a check-in. Turning notifications off is written to
 * the node, is read back by new stores, and then suppresses the request. The node path carries a
 * random UUID, and the node is removed in finally.
 */
package space.pritezo.desktop

import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import space.pritezo.app.notifications.OffScreenAttentionRequest
import space.pritezo.app.notifications.OffScreenAttentionSnapshot
import space.pritezo.app.notifications.OffScreenAttentionTracker

class DesktopNotificationSettingsStoreTest {
    @Test
    fun `a new check-in while the window is away asks for attention unless notifications are off, which is kept`() {
        val node = Preferences.userRoot().node("space/pritezo/test/${UUID.randomUUID()}")
        try {
            val settings = DesktopNotificationSettingsStore(node)
            assertTrue(settings.notificationsEnabled())
            val tracker = OffScreenAttentionTracker()
            // Builds one snapshot for thread s1 whose attention version equals its check-in count,
            // so each call with a higher count presents a newer version.
            fun evaluate(checkIns: Int, enabled: Boolean) = tracker.evaluate(
                "acct-1", catalogReady = true, appVisible = false,
                snapshots = listOf(OffScreenAttentionSnapshot("acct-1", "s1", checkIns, attentionVersion = checkIns.toLong())),
                notificationsEnabled = enabled,
            )
            // Zero check-ins asks for nothing, while one check-in yields a request for acct-1 and
            // thread s1.
            assertNull(evaluate(0, settings.notificationsEnabled()))
            assertEquals(OffScreenAttentionRequest("acct-1", "s1", 1), evaluate(1, settings.notificationsEnabled()))

            settings.setNotificationsEnabled(false)
            // A new store on the same node reads false, so the setting outlives the instance that
            // wrote it.
            assertFalse(DesktopNotificationSettingsStore(node).notificationsEnabled())
            // Two check-ins would be new attention, but with notifications off the tracker returns
            // null.
            assertNull(evaluate(2, DesktopNotificationSettingsStore(node).notificationsEnabled()))
        } finally {
            node.removeNode()
        }
    }
}
