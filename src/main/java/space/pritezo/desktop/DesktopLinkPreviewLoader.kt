package space.pritezo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fetches open-graph link previews.
 *
 * The URL comes straight out of a chat message, so every hop is vetted
 * (all resolved addresses must be public) and redirects are walked by hand.
 */
internal class DesktopLinkPreviewLoader(
    private val client: HttpClient,
    private val resolveHost: (String) -> List<InetAddress> = { InetAddress.getAllByName(it).toList() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    // Loads run in this scope rather than the caller's, so one caller leaving does not cancel a
    // load others share, and SupervisorJob keeps one failed load from cancelling the rest.
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val concurrentReads = Semaphore(MAX_CONCURRENT_READS)
    // Access order makes this an LRU: past CACHE_CAPACITY entries, the least recently read URL is
    // dropped.
    private val cache = object : LinkedHashMap<String, CachedRead>(CACHE_CAPACITY, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedRead>?): Boolean {
            return size > CACHE_CAPACITY
        }
    }

    suspend fun preview(url: String): DesktopLinkPreview? {
        // Requests for the same URL share one Deferred, so concurrent callers trigger a single
        // load; the map is only touched while holding its lock.
        val pending = synchronized(cache) {
            val existing = cache[url]
            // A cached empty result older than EMPTY_RETRY_MILLIS is fetched again; a non-null
            // preview stays until LRU eviction.
            if (existing != null && !existing.isStaleEmpty()) return@synchronized existing.pending
            scope.async {
                // The permit covers the whole load, including redirects and the image fetch, so at
                // most four loads are in flight.
                concurrentReads.withPermit { loadOrNull(url) }
            }.also { cache[url] = CachedRead(it, nowMillis()) }
        }
        // join does not rethrow the load's failure; only the caller's own cancellation escapes
        // here.
        pending.join()
        if (pending.isCancelled) {
            synchronized(cache) {
                val cached = cache[url]
                // The identity check keeps a newer entry that replaced this cancelled one from
                // being removed.
                if (cached?.pending === pending) cache.remove(url)
            }
            return null
        }
        return pending.getCompleted()
    }

    private fun CachedRead.isStaleEmpty(): Boolean {
        return pending.isCompleted &&
            !pending.isCancelled &&
            pending.getCompleted() == null &&
            nowMillis() - startedAtMillis > EMPTY_RETRY_MILLIS
    }

    /**
     * Swallows every failure so per-URL problems stay local. Cancellation
     * still propagates.
     */
    private suspend fun loadOrNull(url: String): DesktopLinkPreview? {
        return try {
            load(url)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            // A preview is optional; a failure just means there is none.
            null
        }
    }

    private suspend fun load(url: String): DesktopLinkPreview? {
        // The page read keeps a bounded prefix: the head usually closes early,
        // and a title alone is a usable preview too.
        val page = fetch(url, maxBytes = PAGE_MAX_BYTES, keepPrefixPastLimit = true)
            ?: return null
        // The parser is given the address after redirects, not the URL as written.
        val tags = parseDesktopLinkPreviewTags(page.body.toString(page.charset), page.finalUrl)

        val image = tags.imageUrl
            ?.let { fetch(it, maxBytes = IMAGE_MAX_BYTES, keepPrefixPastLimit = false)?.body }
            ?.let(::decodeDesktopLinkPreviewImage)

        // An empty result is cached and retried after EMPTY_RETRY_MILLIS.
        if (tags.title == null && tags.description == null && image == null) return null
        return DesktopLinkPreview(
            title = tags.title,
            description = tags.description,
            siteName = tags.siteName,
            image = image,
        )
    }

    /**
     * Follows up to [MAX_REDIRECTS] redirects, vetting each host first.
     * [keepPrefixPastLimit] keeps the bounded prefix of an oversized body
     * instead of refusing it.
     */
    private suspend fun fetch(
        url: String,
        maxBytes: Int,
        keepPrefixPastLimit: Boolean,
    ): Fetched? {
        var current = desktopLinkPreviewAddress(url) ?: return null
        // One initial request plus MAX_REDIRECTS hops, so five requests; a fifth redirect falls
        // through to null.
        repeat(MAX_REDIRECTS + 1) {
            // Checked before every request, so a redirect cannot reach a non-public host.
            if (!hostIsPublic(current.host)) return null
            when (val hop = fetchOnce(current, maxBytes, keepPrefixPastLimit)) {
                is Hop.Body -> return Fetched(current, hop.bytes, hop.charset)
                is Hop.Redirect -> current = hop.next ?: return null
                Hop.Refused -> return null
            }
        }
        return null
    }

    // HttpStatement + execute keeps the body stream alive for exactly the
    // block's duration and releases it afterwards -- no stray Response object.
    private suspend fun fetchOnce(
        address: URI,
        maxBytes: Int,
        keepPrefixPastLimit: Boolean,
    ): Hop = HttpStatement(
        HttpRequestBuilder().apply {
            url(address.toString())
            header(
                HttpHeaders.UserAgent,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36",
            )
            header(HttpHeaders.Accept, "text/html,application/xhtml+xml,image/*;q=0.9,*/*;q=0.5")
            method = HttpMethod.Get
        },
        client,
    ).execute { response ->
        val status = response.status.value
        val location = response.headers[HttpHeaders.Location]
        when {
            // A 3xx without Location, or one outside this set, is not a success and ends as
            // Refused.
            status in REDIRECT_STATUSES && location != null ->
                Hop.Redirect(desktopLinkPreviewRedirectTarget(address, location))
            !response.status.isSuccess() -> Hop.Refused
            else -> {
                // A malformed charset parameter falls back to UTF-8 instead of failing the read.
                val charset = runCatching { response.contentType()?.charset() }.getOrNull()
                    ?: Charsets.UTF_8
                val bytes = readBounded(response, maxBytes, keepPrefixPastLimit)
                if (bytes != null) Hop.Body(bytes, charset) else Hop.Refused
            }
        }
    }

    private sealed interface Hop {
        class Body(val bytes: ByteArray, val charset: Charset) : Hop
        class Redirect(val next: URI?) : Hop
        data object Refused : Hop
    }

    private class Fetched(val finalUrl: URI, val body: ByteArray, val charset: Charset)

    private class CachedRead(
        val pending: Deferred<DesktopLinkPreview?>,
        val startedAtMillis: Long,
    )

    /**
     * Resolves [host] on the IO dispatcher; the host counts as public only if
     * it resolves and every answer is a public address.
     */
    private suspend fun hostIsPublic(host: String): Boolean = withContext(ioDispatcher) {
        val addresses = try {
            resolveHost(host)
        } catch (_: UnknownHostException) {
            emptyList()
        }
        /**
         * A host with no addresses, or any non-public one, is rejected.
         */
        addresses.isNotEmpty() && addresses.all(::desktopLinkPreviewAddressIsPublic)
    }

    /**
     * Without [keepPrefixPastLimit], returns null when the advertised length
     * or the bytes actually read exceed [maxBytes]. With it, keeps the first
     * [maxBytes] instead and stops once the head has closed, so the tail is
     * never read.
     */
    private suspend fun readBounded(
        response: HttpResponse,
        maxBytes: Int,
        keepPrefixPastLimit: Boolean,
    ): ByteArray? {
        val declared = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
        if (!keepPrefixPastLimit && declared != null && declared > maxBytes) return null
        val channel = response.bodyAsChannel()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(READ_CHUNK_BYTES)
        // The head close can straddle a chunk boundary; carry a tail the size
        // of the closing tag between chunks.
        var carry = ""
        while (true) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            if (read == -1) break
            // Example: with 250 KiB kept and a 16 KiB chunk, only 6 KiB is written to stop at 256
            // KiB.
            if (out.size() + read > maxBytes) {
                if (!keepPrefixPastLimit) return null
                out.write(buffer, 0, maxBytes - out.size())
                break
            }
            out.write(buffer, 0, read)
            if (keepPrefixPastLimit) {
                // ISO-8859-1 maps each byte to one char, so the ASCII tag is found whatever the
                // page charset and split multibyte sequences do no harm.
                val window = carry + String(buffer, 0, read, Charsets.ISO_8859_1)
                if (window.contains(HEAD_CLOSE, ignoreCase = true)) break
                // Keeping the last six chars lets "</he" at one chunk's end match "ad" at the next
                // one's start.
                carry = window.takeLast(HEAD_CLOSE.length)
            }
        }
        return out.toByteArray()
    }

    private companion object {
        const val MAX_REDIRECTS = 4

        const val PAGE_MAX_BYTES = 256 * 1024
        const val IMAGE_MAX_BYTES = 4 * 1024 * 1024
        const val READ_CHUNK_BYTES = 16 * 1024

        /** Closing head tag; a page read stops once it has been seen. */
        const val HEAD_CLOSE = "</head"

        const val CACHE_CAPACITY = 64
        const val MAX_CONCURRENT_READS = 4
        /**
         * Five minutes, 300000 ms.
         */
        const val EMPTY_RETRY_MILLIS = 5 * 60_000L

        val REDIRECT_STATUSES = setOf(301, 302, 303, 307, 308)
    }
}
