/*
 * A 503 reported to DesktopHttpFailureTelemetryBridge becomes a desktop.api.failure event in a
 * file outbox while the runtime points at a closed port. A second runtime on the same outbox,
 * pointed at the running StubFixture server, flushes that event, and the server counts one
 * accepted event for the account. The StubFixture is shared by the class and closed once after all
 * tests.
 */
package space.pritezo.desktop

import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import space.pritezo.StubFixture
import space.pritezo.app.telemetry.ProductTelemetryApiClient
import stubs.StubState

class DesktopProductTelemetryRuntimeTest {
    companion object {
        private val stub = StubFixture()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    @Test
    fun `an API failure waits in the outbox while the backend is unreachable and is sent at the next start`() = runBlocking {
        val outbox = DesktopFileProductTelemetryOutbox(Files.createTempDirectory("vxbe-telemetry").resolve("outbox.json"))
        val accountId = "telemetry-${UUID.randomUUID()}"
        val auth = stub.signIn(accountId)
        // Binding port 0 gets a free port, which is closed at once, so requests to it are refused.
        val unreachable = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        // SupervisorJob keeps one failed child from cancelling the others. The scope is cancelled
        // once the event is stored, so the first runtime cannot touch the outbox during the flush.
        val offlineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val bridge = DesktopHttpFailureTelemetryBridge()
        bridge.attach(
            DesktopProductTelemetryRuntime(ProductTelemetryApiClient(unreachable, auth, stub.httpClient), outbox, offlineScope, "1.4.0"),
        )
        bridge.recordHttpResponse("GET", "/api/sessions", 503)
        // Polls every 20 ms for up to 10 seconds, since the event reaches the outbox
        // asynchronously.
        withTimeout(10.seconds) { while (outbox.read().isEmpty()) delay(20) }
        offlineScope.cancel()
        assertEquals(listOf("desktop.api.failure"), outbox.read().map { it.eventName })

        // Next start: the signed-in runtime flushes once (DesktopSignedInRuntimeEffects).
        val runtime = DesktopProductTelemetryRuntime(
            ProductTelemetryApiClient(stub.baseUrl, auth, stub.httpClient), outbox, stub.scope, "1.4.0",
        )
        runtime.flush()
        // Waits for the flush to empty the outbox, then reads the server's count under the
        // account's lock.
        withTimeout(10.seconds) { while (outbox.read().isNotEmpty()) delay(20) }
        val account = StubState.account(accountId)
        assertEquals(1L, synchronized(account) { account.telemetryEventsAccepted })
    }
}
