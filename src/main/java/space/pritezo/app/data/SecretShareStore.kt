/*
 * Keeps base64 shares in memory, keyed by message id and ordinal. Entries expire after fifteen
 * minutes, and expiry is applied lazily on every put and take. Take removes the entry, so each
 * share can be read only once.
 */
package space.pritezo.app.data

import kotlin.time.Clock

class SecretShareStore(
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val entries: MutableMap<ShareKey, ShareEntry> = mutableMapOf()

    fun put(messageId: String, ordinal: Int, shareB64: String) {
        sweep()
        // Putting the same key again overwrites the old share and restarts its age.
        entries[ShareKey(messageId = messageId, ordinal = ordinal)] = ShareEntry(
            shareB64 = shareB64,
            createdAtMillis = now(),
        )
    }

    fun take(messageId: String, ordinal: Int): String? {
        sweep()
        return entries.remove(ShareKey(messageId = messageId, ordinal = ordinal))?.shareB64
    }

    fun clear() {
        entries.clear()
    }

    private fun sweep() {
        // With now at 1,000,000 ms, the boundary is 100,000. Entries created before that are
        // dropped, while one created exactly at 100,000 stays.
        val expirationBoundaryMillis = now() - TTL_MILLIS
        entries.entries.removeAll { it.value.createdAtMillis < expirationBoundaryMillis }
    }

    private data class ShareKey(
        val messageId: String,
        val ordinal: Int,
    )

    private data class ShareEntry(
        val shareB64: String,
        val createdAtMillis: Long,
    )

    companion object {
        const val TTL_MILLIS = 15 * 60_000L
    }
}
