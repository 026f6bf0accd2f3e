/*
 * Records desktop product telemetry events and sends them in the background. Each capture starts a
 * coroutine that builds an event with a fresh id, the shared session id and the current time,
 * stores it in the repository, then asks for a flush. Flush requests go through a conflated
 * channel to one loop, started at construction, which calls the repository's flush. Telemetry
 * failures are swallowed so they never reach callers; only cancellation is passed on.
 */
package space.pritezo.desktop

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import space.pritezo.app.telemetry.DesktopApiFailureTelemetryPayloadDto
import space.pritezo.app.telemetry.DesktopClientExceptionTelemetryPayloadDto
import space.pritezo.app.telemetry.DesktopSpeechTelemetryPayloadDto
import space.pritezo.app.telemetry.ProductTelemetryApi
import space.pritezo.app.telemetry.ProductTelemetryEventDto
import space.pritezo.app.telemetry.ProductTelemetryOutbox
import space.pritezo.app.telemetry.ProductTelemetryPayloadDto
import space.pritezo.app.telemetry.ProductTelemetryRepository
import space.pritezo.app.telemetry.toProductTelemetryPayload

internal class DesktopProductTelemetryRuntime(
    api: ProductTelemetryApi,
    outbox: ProductTelemetryOutbox,
    private val scope: CoroutineScope,
    private val appVersion: String,
    private val clientExceptionScope: CoroutineScope = scope,
    private val sessionId: String =
        "telemetry_session_${UUID.randomUUID()}",
    private val now: () -> String = { Instant.now().toString() },
    private val eventIds: () -> String = {
        "telemetry_event_${UUID.randomUUID()}"
    },
    batchIds: () -> String = {
        "telemetry_batch_${UUID.randomUUID()}"
    },
) : DesktopSpeechTelemetry,
    DesktopApiFailureTelemetry,
    DesktopClientExceptionTelemetry {
    private val repository = ProductTelemetryRepository(api, outbox, batchIds)
    // Holds at most one pending request, so trySend never suspends; three captures finishing
    // before the loop wakes lead to a single flush.
    private val flushRequests = Channel<Unit>(Channel.CONFLATED)

    init {
        // This loop is the only reader of the channel, so repository flushes run one at a time
        // until the scope is cancelled.
        scope.launch {
            processFlushRequests()
        }
    }

    override fun capture(payload: DesktopSpeechTelemetryPayloadDto) {
        capture(
            eventName = "desktop.speech.observed",
            payload = payload.toProductTelemetryPayload(),
        )
    }

    override fun capture(payload: DesktopApiFailureTelemetryPayloadDto) {
        capture(
            eventName = "desktop.api.failure",
            payload = payload.toProductTelemetryPayload(),
        )
    }

    override fun capture(payload: DesktopClientExceptionTelemetryPayloadDto) {
        // Runs in clientExceptionScope, which defaults to scope, but the flush it requests still
        // runs in the loop on scope.
        clientExceptionScope.launch {
            runOptionalTelemetry {
                repository.capture(clientExceptionEvent(payload))
                requestFlush()
            }
        }
    }

    private fun clientExceptionEvent(
        payload: DesktopClientExceptionTelemetryPayloadDto,
    ): ProductTelemetryEventDto =
        ProductTelemetryEventDto(
            eventId = eventIds(),
            sessionId = sessionId,
            occurredAt = now(),
            eventName = "desktop.client.exception",
            appVersion =
                appVersion.ifBlank {
                    "development"
                },
            payload = payload.toProductTelemetryPayload(),
        )

    private fun capture(
        eventName: String,
        payload: ProductTelemetryPayloadDto,
        captureScope: CoroutineScope = scope,
    ) {
        // The id and timestamp are taken inside the coroutine, so occurredAt records when the
        // coroutine runs, not when capture was called.
        captureScope.launch {
            runOptionalTelemetry {
                repository.capture(
                    ProductTelemetryEventDto(
                        eventId = eventIds(),
                        sessionId = sessionId,
                        occurredAt = now(),
                        eventName = eventName,
                        appVersion = appVersion.ifBlank { "development" },
                        payload = payload,
                    ),
                )
                requestFlush()
            }
        }
    }

    // Only queues a request and returns at once; the repository flush happens later in the loop.
    fun flush() {
        requestFlush()
    }

    private fun requestFlush() {
        flushRequests.trySend(Unit)
    }

    // Waits for flush requests and flushes the repository once per request.
    private suspend fun processFlushRequests() {
        while (true) {
            // Several requests sent before this receive are merged into one.
            flushRequests.receive()
            runOptionalTelemetry { repository.flush() }
        }
    }

    private suspend fun runOptionalTelemetry(operation: suspend () -> Unit) {
        try {
            operation()
        } catch (cause: CancellationException) {
            // Rethrown so that cancelling the scope stops the work instead of being swallowed as
            // an ordinary telemetry failure.
            throw cause
        } catch (ignored: Exception) {
            // Product telemetry is optional; failures are ignored.
        }
    }
}
