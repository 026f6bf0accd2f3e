/*
 * Checks how routes relate to tabs. Each tab's own route belongs to that tab and has no desktop
 * back route. Nested routes belong to their section's tab and step back to their parent route.
 */
package space.pritezo.app.ui.navigation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import space.pritezo.desktop.desktopBackRoute

class AgentRouteModelTest {
    @Test
    fun `each route shows under its tab and going back leads up to Home, Files or Settings`() {
        AgentTab.entries.forEach { tab ->
            assertEquals(tab, tab.route.ownerTab)
            // A null back route is what marks a tab's root route; only nested routes get a parent.
            assertNull(desktopBackRoute(tab.route))
        }
        // Settings sections stay under Settings and lead back up; a live view belongs to Home.
        assertEquals(AgentTab.Settings, AgentRoute.Memory.ownerTab)
        assertEquals(AgentRoute.Settings, desktopBackRoute(AgentRoute.Memory))
        assertEquals(AgentTab.Settings, AgentRoute.ScheduledTaskDetail("t1").ownerTab)
        assertEquals(AgentRoute.ScheduledTasks, desktopBackRoute(AgentRoute.ScheduledTaskDetail("t1")))
        assertEquals(AgentTab.Home, AgentRoute.LiveHandoff("h1").ownerTab)
        assertEquals(AgentRoute.Home, desktopBackRoute(AgentRoute.LiveHandoff("h1")))
    }
}
