/*
 * Turns raw deep links into DesktopConnectedAppCompletion values on a StateFlow, which the UI
 * collects and then clears by request id. The launch URI is held until start(), so it is offered
 * once.
 */
package space.pritezo.desktop

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import space.pritezo.app.ui.navigation.parseConnectedAppCompletionDeepLink

class DesktopDeepLinkCoordinator(
    private var initialUri: String?,
) {
    private val requestCounter = AtomicLong()
    private val _completions = MutableStateFlow<DesktopConnectedAppCompletion?>(null)
    val completions: StateFlow<DesktopConnectedAppCompletion?> = _completions.asStateFlow()

    /**
     * Offers the link the app was started with, once, when the window is ready to handle it.
     */
    fun start() {
        val uri = initialUri ?: return
        initialUri = null
        offer(uri)
    }

    fun offer(rawUri: String) {
        // Links that don't parse as a completion are dropped silently.
        val completion = parseConnectedAppCompletionDeepLink(rawUri) ?: return
        _completions.value = DesktopConnectedAppCompletion(
            requestId = "$rawUri:${requestCounter.incrementAndGet()}",
            flowId = completion.flowId,
            providerKey = completion.providerKey,
            connectionId = completion.connectionId,
        )
    }

    fun clear(requestId: String) {
        val current = _completions.value ?: return
        if (current.requestId == requestId) {
            // compareAndSet keeps a newer completion if offer replaced the value after the read
            // above.
            _completions.compareAndSet(current, null)
        }
    }
}
