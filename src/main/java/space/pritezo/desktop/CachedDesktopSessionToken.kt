/*
 * Caches a minted session token with its mint time on both clocks, so its freshness can be checked
 * later.
 */
package space.pritezo.desktop

internal class CachedDesktopSessionToken(
    val token: String,
    val sessionId: String,
    val mintedAtNanos: Long,
    val mintedAtWallMillis: Long,
    val freshForMillis: Long,
    val mintNumber: Long,
) {
    fun isFresh(clocks: DesktopSessionTokenClocks): Boolean {
        val monotonicAgeMillis = (clocks.monotonicNanos() - mintedAtNanos) / 1_000_000L
        val wallAgeMillis = clocks.wallEpochMillis() - mintedAtWallMillis
        // Taking the larger age makes the token stale once either clock says so.
        val elapsedMillis = maxOf(monotonicAgeMillis, wallAgeMillis)
        return elapsedMillis < freshForMillis
    }
}
