/*
 * Helpers over repository state: sorted live session ids, access to Loaded content, retry-item
 * identity and random idempotency keys with a prefix.
 */
package space.pritezo.app.data

import kotlin.random.Random

internal fun SessionSwitcherState.liveThreadSessionIds(): List<String> =
    threads.map { it.session.sessionId }.sorted()

fun <T> ScreenState<T>.contentOrNull(): T? = (this as? ScreenState.Loaded<T>)?.content

internal fun SafeRetryItem.hasSameRetryIdentity(other: SafeRetryItem): Boolean =
    accountId == other.accountId &&
        kind == other.kind &&
        idempotencyKey == other.idempotencyKey

internal fun nextRandomIdempotencyKey(): String =
    "$IDEMPOTENCY_KEY_PREFIX${randomIdempotencySuffix()}"

/**
 * A negative Long in base 36 starts with "-", which becomes "n", so the suffix never contains a
 * hyphen.
 */
private fun randomIdempotencySuffix(): String {
    return Random.nextLong()
        .toString(IDEMPOTENCY_KEY_RADIX)
        .replace("-", "n")
}

private const val IDEMPOTENCY_KEY_PREFIX = "idem-"
private const val IDEMPOTENCY_KEY_RADIX = 36
