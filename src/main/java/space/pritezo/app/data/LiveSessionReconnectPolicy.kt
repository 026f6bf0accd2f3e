/*
 * Classifies HTTP status codes of a live-session connection into failure kinds, and turns each
 * reported failure into a randomized reconnect delay in milliseconds. The policy object keeps the
 * transport backoff ceiling between calls. Callers ask nextDelayMillis for the wait after each
 * failure and call connected after a success to restart the backoff.
 */
package space.pritezo.app.data

import kotlin.random.Random
import kotlin.ranges.coerceAtMost

private const val INITIAL_DELAY_MILLIS = 500L
private const val MAX_DELAY_MILLIS = 15_000L
private const val BACKOFF_MULTIPLIER = 2
private const val PERSISTENT_MIN_DELAY_MILLIS = 30_000L
private const val PERSISTENT_MAX_DELAY_MILLIS = 60_000L

private const val HTTP_UNAUTHORIZED = 401
private const val HTTP_FORBIDDEN = 403
private const val HTTP_REQUEST_TIMEOUT = 408
private const val HTTP_TOO_MANY_REQUESTS = 429
private const val HTTP_SERVER_ERROR_MIN = 500
private const val HTTP_SERVER_ERROR_MAX = 599

/**
 * 401 and 403 map to Authorization. 408, 429 and every 5xx map to Transport. Any other code, such
 * as 404 or a 2xx, maps to Configuration.
 */
internal fun liveSessionHttpFailure(statusCode: Int): LiveSessionConnectionFailure = when {
    statusCode == HTTP_UNAUTHORIZED || statusCode == HTTP_FORBIDDEN ->
        LiveSessionConnectionFailure.Authorization
    statusCode == HTTP_REQUEST_TIMEOUT || statusCode == HTTP_TOO_MANY_REQUESTS ->
        LiveSessionConnectionFailure.Transport
    statusCode in HTTP_SERVER_ERROR_MIN..HTTP_SERVER_ERROR_MAX ->
        LiveSessionConnectionFailure.Transport
    else -> LiveSessionConnectionFailure.Configuration
}

/**
 * Computes reconnect delays: transport failures back off exponentially from a short delay,
 * other failures wait a long randomized delay. [connected] resets the transport backoff.
 */
internal class LiveSessionReconnectPolicy(private val random: Random = Random.Default) {
    /**
     * Upper bound for the next transport delay. It doubles on each transport failure, 500, 1000,
     * 2000, 4000, 8000, and then stays capped at 15000.
     */
    private var transientCeilingMillis = INITIAL_DELAY_MILLIS

    fun connected() {
        transientCeilingMillis = INITIAL_DELAY_MILLIS
    }

    fun nextDelayMillis(failure: LiveSessionConnectionFailure): Long = when (failure) {
        LiveSessionConnectionFailure.Transport -> {
            val ceiling = transientCeilingMillis
            // The delay uses the old ceiling. Example: with a ceiling of 500, the result is drawn
            // from 250 to 500 inclusive, because until is exclusive, and the next ceiling becomes
            // 1000.
            transientCeilingMillis = (ceiling * BACKOFF_MULTIPLIER).coerceAtMost(MAX_DELAY_MILLIS)
            // Jitter between half the ceiling and the ceiling itself.
            random.nextLong(from = ceiling / 2, until = ceiling + 1)
        }
        // These failures leave the transport ceiling untouched and wait between 30000 and 60000 ms
        // inclusive.
        LiveSessionConnectionFailure.Authorization,
        LiveSessionConnectionFailure.Configuration,
        LiveSessionConnectionFailure.Unexpected ->
            random.nextLong(
                from = PERSISTENT_MIN_DELAY_MILLIS,
                until = PERSISTENT_MAX_DELAY_MILLIS + 1,
            )
    }
}
