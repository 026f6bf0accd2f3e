/*
 * Checks the connected-app completion link parser: a link in the app's scheme yields flow,
 * provider and connection ids, and another scheme or a missing flowId yields null.
 */
package space.pritezo.app.ui.navigation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ConnectedAppCompletionDeepLinkTest {
    @Test
    fun `completion link is parsed and foreign links are refused`() {
        // The empty flow_id parameter and the text after # must not reach the result, so flowId
        // stays f1 and connectionId stays c9.
        assertEquals(
            ConnectedAppCompletionDeepLink("f1", "gmail", "c9"),
            parseConnectedAppCompletionDeepLink("vxbe://connected-apps/complete?flow_id=&flowId=f1&providerKey=gmail&connectionId=c9#x?y"),
        )
        assertNull(parseConnectedAppCompletionDeepLink("https://connected-apps/complete?flowId=f1&providerKey=gmail"))
        assertNull(parseConnectedAppCompletionDeepLink("vxbe://connected-apps/complete?providerKey=gmail"))
    }
}
