/*
 * Keeps telemetry events in an outbox capped at the newest 1,000 and uploads them in batches of up
 * to 50. outboxMutex guards each read-modify-write of the outbox, and flushMutex stops flushes
 * from overlapping. The outbox lock is not held during submit, so capture can run meanwhile.
 */
package space.pritezo.app.telemetry

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductTelemetryRepository(
    private val api: ProductTelemetryApi,
    private val outbox: ProductTelemetryOutbox,
    private val batchIds: () -> String
) {
    private val outboxMutex = Mutex()
    private val flushMutex = Mutex()

    suspend fun capture(event: ProductTelemetryEventDto) {
        outboxMutex.withLock {
            val stored = outbox.read()
            // Appends first, then keeps the newest 1,000, so 1,001 events drop the oldest one.
            outbox.replace((stored + event).takeLast(MAX_OUTBOX_EVENTS))
        }
    }

    // Sends the outbox in batches until it is empty; sent events are removed afterwards.
    suspend fun flush(): Unit = flushMutex.withLock {
        while (true) {
            val batch = outboxMutex.withLock {
                val stored = outbox.read()
                val bounded = stored.takeLast(MAX_OUTBOX_EVENTS)
                if (bounded.size != stored.size) outbox.replace(bounded)
                bounded.take(MAX_BATCH_EVENTS)
            }
            if (batch.isEmpty()) return
            api.submit(ProductTelemetryBatchDto(batchId = batchIds(), events = batch))
            outboxMutex.withLock {
                val remaining = outbox.read().toMutableList()
                // Removes one matching occurrence per sent event, so events captured during submit
                // stay queued.
                batch.forEach { event -> remaining.remove(event) }
                outbox.replace(remaining)
            }
        }
    }

    private companion object {
        const val MAX_OUTBOX_EVENTS = 1_000
        const val MAX_BATCH_EVENTS = 50
    }
}
