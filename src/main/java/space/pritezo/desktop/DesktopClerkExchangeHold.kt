package space.pritezo.desktop

import kotlinx.coroutines.CompletableDeferred

/**
 * Gate for Clerk exchanges: [enter] is refused while a hold is in place, and [hold] waits until every
 * exchange already in flight has called [exit].
 */
internal class DesktopClerkExchangeHold {
    private val lock = Any()
    private var holding = false
    private var inFlight = 0
    private var settled: CompletableDeferred<Unit>? = null

    val held: Boolean
        get() = synchronized(lock) { holding }

    fun enter(): Boolean = synchronized(lock) {
        if (holding) return@synchronized false
        inFlight++
        true
    }

    fun exit() {
        val waiter = synchronized(lock) {
            inFlight -= 1
            if (inFlight != 0) return@synchronized null
            // settled is cleared under the lock so a later hold creates a fresh deferred. It is
            // completed outside the lock.
            settled.also { settled = null }
        }
        waiter?.complete(Unit)
    }

    suspend fun hold() {
        val waiter = synchronized(lock) {
            // holding is set before inFlight is read, so no enter can slip in once the count
            // reaches zero.
            holding = true
            if (inFlight == 0) return@synchronized null
            // Concurrent hold calls share one deferred and all resume on the same final exit.
            settled ?: CompletableDeferred<Unit>().also { settled = it }
        }
        waiter?.await()
    }

    fun release() {
        synchronized(lock) { holding = false }
    }
}
