package space.pritezo.desktop

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopDeepLinkForwardingTest {
    private val link = "vxbe://connected-apps/complete?flowId=f1&providerKey=gmail&connectionId=c9"

    @Test
    fun `a deep link given to a second start reaches the running instance's coordinator`() {
        val channelFile = Files.createTempDirectory("vxbe-deeplink").resolve("deeplink/channel.properties")
        val deepLinks = DesktopDeepLinkCoordinator(initialUri = null)
        withDesktopDeepLinkChannel(channelFile, onDeepLink = deepLinks::offer) {
            // firstDeepLinkArg skips the --minimized flag and returns the link; the !! asserts
            // that one was found.
            val secondStartLink = DesktopDeepLinkArgs.firstDeepLinkArg(arrayOf("--minimized", link))!!
            assertTrue(DesktopDeepLinkForwarding.forwardToRunningInstance(channelFile, secondStartLink))
            val completion = deepLinks.completions.value!!
            assertEquals(Triple("f1", "gmail", "c9"), Triple(completion.flowId, completion.providerKey, completion.connectionId))
            // Clearing by request id empties completions, so the later assertNull proves the
            // refused sends added nothing.
            deepLinks.clear(completion.requestId)

            // Refused: a link that is not vxbe://, and a sender without the channel's token.
            assertFalse(DesktopDeepLinkForwarding.forwardToRunningInstance(channelFile, "https://example.test/x"))
            val forged = channelFile.resolveSibling("forged.properties")
            // Copies the channel file with only the token line replaced, so any reason for refusal
            // can only come from the token.
            Files.writeString(forged, Files.readString(channelFile).replace(Regex("token=.*"), "token=${"0".repeat(64)}"))
            assertFalse(DesktopDeepLinkForwarding.forwardToRunningInstance(forged, link))
            assertNull(deepLinks.completions.value)
        }
        // Once the running instance has closed its channel, a later start runs as the first one.
        assertFalse(Files.exists(channelFile))
        assertFalse(DesktopDeepLinkForwarding.forwardToRunningInstance(channelFile, link))
    }
}
