/*
 * Turns a URL taken from a message into an optional preview: title, description, site name and a
 * downscaled image. Each request for a URL goes through a small access-ordered cache of in-flight
 * or finished reads, so concurrent callers share one load, which runs on a private scope behind a
 * permit limit. A load fetches the page over https only, checks that every hop's host resolves
 * solely to public addresses, keeps a bounded prefix of the HTML, parses meta and title tags with
 * regexes, and then fetches the image under a stricter size limit. The manual hop loop depends on
 * a client that neither follows redirects nor throws on non-2xx statuses, which is how the client
 * factory below configures it; that client also re-vets DNS answers when it connects.
 */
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
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import java.net.Inet6Address
import java.net.URISyntaxException
import java.util.Locale
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption
import okhttp3.Dns
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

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
    // SupervisorJob keeps one failed load from cancelling the scope and every other pending
    // preview. Loads belong to this scope rather than to the caller, so a second caller can still
    // await a load that the first caller stopped waiting for.
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    // At most 4 loads do network work at once. Extra loads wait inside their async block for a
    // permit while already sitting in the cache, so later callers join the queued load.
    private val concurrentReads = Semaphore(MAX_CONCURRENT_READS)
    // The third constructor argument `true` makes the map access-ordered, so each get moves an
    // entry to the end. When a put brings the size to 65, the least recently used entry is
    // dropped. Dropping an entry does not cancel its Deferred, so callers already holding it still
    // receive the result. Every access is under synchronized(cache).
    private val cache = object : LinkedHashMap<String, CachedRead>(CACHE_CAPACITY, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedRead>?): Boolean {
            return size > CACHE_CAPACITY
        }
    }

    // The cache key is the raw URL string, so two spellings of the same address get separate
    // entries. A cached Deferred is reused unless it finished empty more than EMPTY_RETRY_MILLIS
    // ago; in that case a new load replaces it.
    suspend fun preview(url: String): DesktopLinkPreview? {
        // The lookup and the insert share one lock, so two concurrent callers for the same URL
        // cannot both start a load. The async block only launches under the lock; the work itself
        // runs on the scope's dispatcher.
        val pending = synchronized(cache) {
            val existing = cache[url]
            if (existing != null && !existing.isStaleEmpty()) return@synchronized existing.pending
            scope.async {
                concurrentReads.withPermit { loadOrNull(url) }
            }.also { cache[url] = CachedRead(it, nowMillis()) }
        }
        // join returns normally even when the Deferred was cancelled, unlike await. Cancelling the
        // caller interrupts only this wait and leaves the shared load running.
        pending.join()
        // A cancelled Deferred has no value to read. It is removed only if it is still the cached
        // object, so a newer load inserted by another caller stays in place.
        if (pending.isCancelled) {
            synchronized(cache) {
                val cached = cache[url]
                if (cached?.pending === pending) cache.remove(url)
            }
            return null
        }
        // loadOrNull turns every Exception into null, so the value here is either a preview or
        // null.
        return pending.getCompleted()
    }

    // isCompleted is checked first because getCompleted throws on an unfinished Deferred. Example:
    // a load stored at t=0 that found nothing is reused up to t=300000 ms; the first call after
    // that starts a fresh load. Non-null previews never go stale and leave the cache only through
    // LRU eviction.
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
        // On the JVM, kotlinx.coroutines' CancellationException is this same java.util.concurrent
        // class, so coroutine cancellation is rethrown here instead of becoming null.
        return try {
            load(url)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            // A preview is optional; a failure just means there is none.
            null
        }
    }

    // The page and the image are fetched one after the other while holding the same permit.
    private suspend fun load(url: String): DesktopLinkPreview? {
        // The page read keeps a bounded prefix: the head usually closes early,
        // and a title alone is a usable preview too.
        val page = fetch(url, maxBytes = PAGE_MAX_BYTES, keepPrefixPastLimit = true)
            ?: return null
        // finalUrl is the address of the last hop, so relative image URLs resolve against the page
        // reached after redirects. Only the header charset or UTF-8 is used; a charset declared
        // inside the HTML is not consulted.
        val tags = parseDesktopLinkPreviewTags(page.body.toString(page.charset), page.finalUrl)

        // keepPrefixPastLimit is false for images, so a truncated image is never decoded: any
        // image over 4 MiB is refused. The URL already passed the address rules during parsing,
        // and fetch checks it again and vets its host.
        val image = tags.imageUrl
            ?.let { fetch(it, maxBytes = IMAGE_MAX_BYTES, keepPrefixPastLimit = false)?.body }
            ?.let(::decodeDesktopLinkPreviewImage)

        // A page that yields only a site name gives no preview, while a page with only an image
        // does.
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
        // The first URL is checked against the address rules here; each redirect target is checked
        // in desktopLinkPreviewRedirectTarget. The loop makes at most 5 requests: the original one
        // plus 4 redirects.
        var current = desktopLinkPreviewAddress(url) ?: return null
        repeat(MAX_REDIRECTS + 1) {
            // This lookup and the one the client makes when connecting are separate, and both must
            // return only public addresses.
            if (!hostIsPublic(current.host)) return null
            when (val hop = fetchOnce(current, maxBytes, keepPrefixPastLimit)) {
                is Hop.Body -> return Fetched(current, hop.bytes, hop.charset)
                is Hop.Redirect -> current = hop.next ?: return null
                Hop.Refused -> return null
            }
        }
        // Reached only when the fifth response was also a redirect.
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
                DESKTOP_LINK_PREVIEW_USER_AGENT,
            )
            // One request builder serves both page and image requests, so Accept lists both kinds
            // of content.
            header(HttpHeaders.Accept, "text/html,application/xhtml+xml,image/*;q=0.9,*/*;q=0.5")
            method = HttpMethod.Get
        },
        client,
    ).execute { response ->
        val status = response.status.value
        // A 3xx response without a Location header, or one outside REDIRECT_STATUSES such as 304,
        // is not a 2xx success and becomes Refused.
        val location = response.headers[HttpHeaders.Location]
        when {
            // A redirect's body is never read; it is released when the execute block returns.
            status in REDIRECT_STATUSES && location != null ->
                Hop.Redirect(desktopLinkPreviewRedirectTarget(address, location))
            !response.status.isSuccess() -> Hop.Refused
            else -> {
                // runCatching covers a malformed Content-Type or an unsupported charset name; both
                // fall back to UTF-8.
                val charset = runCatching { response.contentType()?.charset() }.getOrNull()
                    ?: Charsets.UTF_8
                val bytes = readBounded(response, maxBytes, keepPrefixPastLimit)
                // readBounded returns null only when truncation is off and the body is over the
                // limit.
                if (bytes != null) Hop.Body(bytes, charset) else Hop.Refused
            }
        }
    }

    // The result of one request: bytes to keep, the next address (null when the Location value
    // fails the rules), or a stop.
    private sealed interface Hop {
        class Body(val bytes: ByteArray, val charset: Charset) : Hop
        class Redirect(val next: URI?) : Hop
        data object Refused : Hop
    }

    private class Fetched(val finalUrl: URI, val body: ByteArray, val charset: Charset)

    // startedAtMillis is the time the load was stored in the cache. It is used only to time the
    // retry of empty results.
    private class CachedRead(
        val pending: Deferred<DesktopLinkPreview?>,
        val startedAtMillis: Long,
    )

    /**
     * Resolves [host] on the IO dispatcher; the host counts as public only if
     * it resolves and every answer is a public address.
     */
    private suspend fun hostIsPublic(host: String): Boolean = withContext(ioDispatcher) {
        /**
         * Runs on ioDispatcher because the default resolver, InetAddress.getAllByName, blocks.
         */
        val addresses = try {
            resolveHost(host)
        } catch (_: UnknownHostException) {
            emptyList()
        }
        /**
         * An empty answer counts as not public, and a single private address among public ones
         * rejects the whole host.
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
        // A missing or non-numeric Content-Length gives null, which leaves the streamed count as
        // the only limit. With truncation on, the declared length is ignored.
        val declared = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
        if (!keepPrefixPastLimit && declared != null && declared > maxBytes) return null
        val channel = response.bodyAsChannel()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(READ_CHUNK_BYTES)
        // The head close can straddle a chunk boundary; carry a tail the size
        // of the closing tag between chunks.
        var carry = ""
        while (true) {
            // readAvailable suspends until some bytes arrive and returns -1 at end of stream. Each
            // read returns at most 16 KiB.
            val read = channel.readAvailable(buffer, 0, buffer.size)
            if (read == -1) break
            // Example: with a limit of 262144 bytes, out holding 255000 and a 10000-byte read
            // arriving, truncation keeps only 7144 of those bytes and the loop stops. Without
            // truncation the whole body is refused.
            if (out.size() + read > maxBytes) {
                if (!keepPrefixPastLimit) return null
                out.write(buffer, 0, maxBytes - out.size())
                break
            }
            out.write(buffer, 0, read)
            if (keepPrefixPastLimit) {
                // ISO-8859-1 maps each byte to exactly one char, so any byte stream can be scanned
                // without decoding errors. The ASCII tag still matches in UTF-8 pages.
                val window = carry + String(buffer, 0, read, Charsets.ISO_8859_1)
                if (window.contains(HEAD_CLOSE, ignoreCase = true)) break
                // The carried tail of 6 characters lets "</he" at the end of one chunk and "ad" at
                // the start of the next still form a match. The chunk that holds the tag is
                // already written, so the body ends somewhere after the head close.
                carry = window.takeLast(HEAD_CLOSE.length)
            }
        }
        // A truncated body can end in the middle of a character or a tag. The parser only matches
        // complete tags, so a cut-off tag is ignored.
        return out.toByteArray()
    }

    private companion object {
        const val MAX_REDIRECTS = 4

        /**
         * Caps bytes read from the page; the parser separately takes at most 131072 characters of
         * the decoded text.
         */
        const val PAGE_MAX_BYTES = 256 * 1024
        const val IMAGE_MAX_BYTES = 4 * 1024 * 1024
        const val READ_CHUNK_BYTES = 16 * 1024

        /** Closing head tag; a page read stops once it has been seen. */
        const val HEAD_CLOSE = "</head"

        const val CACHE_CAPACITY = 64
        const val MAX_CONCURRENT_READS = 4
        /**
         * 5 minutes, or 300000 ms, before a load that found nothing is retried.
         */
        const val EMPTY_RETRY_MILLIS = 5 * 60_000L

        /**
         * 304 is absent from this set, so it is not followed; its status is also not a success, so
         * it ends as Refused.
         */
        val REDIRECT_STATUSES = setOf(301, 302, 303, 307, 308)
    }
}

/**
 * These timeouts apply to each request on its own, so one fetch of five hops can take up to five
 * request timeouts.
 */
private const val LINK_PREVIEW_REQUEST_TIMEOUT_MILLIS = 8_000L
private const val LINK_PREVIEW_CONNECT_TIMEOUT_MILLIS = 5_000L
/**
 * Images whose width or height exceeds 2560 are never decoded. Decoded images are scaled so that
 * their longer side is at most 520.
 */
private const val LINK_PREVIEW_IMAGE_MAX_SIDE = 2_560
private const val LINK_PREVIEW_IMAGE_KEPT_SIDE = 520
private const val HTTPS_PORT = 443
/**
 * Masking widens each signed byte to 0..255; for example the byte -4 becomes 252, which lets it
 * match the prefix constants.
 */
private const val BYTE_MASK = 0xff
private const val IPV6_UNIQUE_LOCAL_MASK = 0xfe
private const val IPV6_UNIQUE_LOCAL_PREFIX = 0xfc
private const val IPV4_MAPPED_PREFIX_LENGTH = 10
private const val IPV4_MAPPED_ADDRESS_START = 12
private const val IPV6_ADDRESS_LENGTH = 16
private const val IPV4_ADDRESS_LENGTH = 4
private const val IPV6_PREFIX_64_BYTES = 8
private const val BITS_PER_BYTE = 8
private const val TEREDO_PREFIX = 0x2001
private const val DISCARD_PREFIX = 0x100
private const val SIX_TO_FOUR_PREFIX = 0x2002
private const val SIX_TO_FOUR_ADDRESS_START = 2
private const val SIX_TO_FOUR_ADDRESS_END = 6
private const val NAT64_PREFIX_HIGH = 0x64
private val NAT64_PREFIX_LOW = listOf(0xff, 0x9b)
private const val CGNAT_FIRST_OCTET = 100
private val CGNAT_SECOND_OCTETS = 64..127
private const val BENCHMARK_FIRST_OCTET = 198
private val BENCHMARK_SECOND_OCTETS = 18..19
private const val MULTICAST_AND_RESERVED_FIRST_OCTET = 224
private const val PREVIEW_TEXT_MAX_CHARS = 300
private const val PREVIEW_PARSE_MAX_CHARS = 131_072
private const val HEX_RADIX = 16
private const val DECIMAL_RADIX = 10
/**
 * Sent as the User-Agent on every page and image request.
 */
const val DESKTOP_LINK_PREVIEW_USER_AGENT =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
        "AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/141.0.0.0 " +
        "Safari/537.36"

/**
 * The list order sets priority: the first key present with a non-blank value is the only one
 * tried.
 */
private val PREVIEW_IMAGE_KEYS = listOf(
    "og:image:secure_url",
    "og:image",
    "og:image:url",
    "twitter:image",
    "twitter:image:src",
)

/**
 * The bounded repetition limits how far each match can scan. A ">" inside an attribute value ends
 * the match early.
 */
private val META_TAG_PATTERN = Regex("""<meta\b[^>]{0,2048}>""", RegexOption.IGNORE_CASE)

/**
 * Title text must be 1 to 400 characters and contain no "<", so an empty title or one containing
 * markup does not match.
 */
private val TITLE_TAG_PATTERN = Regex(
    "<title[^>]{0,256}>([^<]{1,400})</title>",
    RegexOption.IGNORE_CASE,
)

/**
 * Groups 2, 3 and 4 hold a double-quoted, single-quoted or unquoted value respectively, and only
 * one of them is set in each match.
 */
private val ATTRIBUTE_PATTERN =
    Regex("""([a-zA-Z_:.-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+))""")

/**
 * Matches decimal entities such as "&#65;" and lowercase-x hex entities such as "&#x41;"; group 1
 * holds either "x" or nothing.
 */
private val NUMERIC_ENTITY_PATTERN = Regex("&#(x?)([0-9a-fA-F]{1,6});")

private val WHITESPACE_RUN_PATTERN = Regex("\\s+")

/**
 * expectSuccess = false makes 4xx and 5xx responses come back as responses, so fetchOnce can map
 * them to Refused. followRedirects = false delivers each 3xx to the loader's hop loop, where every
 * target is checked.
 */
internal fun createDesktopLinkPreviewHttpClient(): HttpClient {
    return HttpClient(OkHttp) {
        expectSuccess = false
        followRedirects = false
        engine {
            // The connection looks the host up again; that answer is vetted too, so it can't
            // swap an internal address in for the public one that the loader checked.
            dns = Dns { host ->
                InetAddress.getAllByName(host).toList().takeIf { it.all(::desktopLinkPreviewAddressIsPublic) }
                    ?: throw UnknownHostException(host)
            }
        }
        install(HttpTimeout) {
            requestTimeoutMillis = LINK_PREVIEW_REQUEST_TIMEOUT_MILLIS
            connectTimeoutMillis = LINK_PREVIEW_CONNECT_TIMEOUT_MILLIS
            socketTimeoutMillis = LINK_PREVIEW_REQUEST_TIMEOUT_MILLIS
        }
    }
}

/** Decode the fetched page image as close to display size to bound memory. */
internal fun decodeDesktopLinkPreviewImage(bytes: ByteArray): ImageBitmap? {
    // The Codec reads the image's dimensions before any pixels are decoded, so an oversized image
    // is rejected early. Any failure, such as an unknown format, makes the function return null.
    return runCatching {
        val decodable = Data.makeFromBytes(bytes).use { data ->
            Codec.makeFromData(data).use { codec ->
                codec.width in 1..LINK_PREVIEW_IMAGE_MAX_SIDE &&
                    codec.height in 1..LINK_PREVIEW_IMAGE_MAX_SIDE
            }
        }
        if (!decodable) return@runCatching null
        Image.makeFromEncoded(bytes).use { image -> cardSizedPreviewImage(image) }
    }.getOrNull()
}

/**
 * Example: a 1040x520 image gives a scale of 0.5 and becomes 520x260, while a 300x200 image has a
 * scale of 1 and is returned unchanged. coerceAtLeast covers extreme shapes: 2560x1 scales to a
 * height of 0, which becomes 1.
 */
private fun cardSizedPreviewImage(image: Image): ImageBitmap {
    val full = image.toComposeImageBitmap()
    val scale = minOf(1f, LINK_PREVIEW_IMAGE_KEPT_SIDE.toFloat() /
        maxOf(image.width, image.height))
    if (scale == 1f) return full
    val width = (image.width * scale).toInt().coerceAtLeast(1)
    val height = (image.height * scale).toInt().coerceAtLeast(1)
    val kept = IntSize(width, height)
    val small = ImageBitmap(kept.width, kept.height)
    // Drawing the full bitmap into the smaller destination rectangle performs the resize, and
    // Medium filtering smooths it.
    Canvas(small).drawImageRect(
        image = full,
        srcOffset = IntOffset.Zero,
        srcSize = IntSize(image.width, image.height),
        dstOffset = IntOffset.Zero,
        dstSize = kept,
        paint = Paint().apply { filterQuality = FilterQuality.Medium },
    )
    return small
}

/**
 * Location is resolved against the current hop, so a relative value such as "/next" works. The
 * result must pass the same address rules, and a malformed value gives null.
 */
internal fun desktopLinkPreviewRedirectTarget(from: URI, location: String): URI? {
    val next = runCatching { from.resolve(location.trim()) }.getOrNull()
    return next?.toString()?.let(::desktopLinkPreviewAddress)
}

internal fun desktopLinkPreviewAddress(url: String): URI? {
    val uri = try {
        URI(url.trim())
    } catch (_: URISyntaxException) {
        return null
    }
    val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
    val https = uri.scheme.equals("https", ignoreCase = true)
    val defaultPort = uri.port == -1 || uri.port == HTTPS_PORT
    val allowed = https && defaultPort && uri.rawUserInfo == null && !isLocalHostName(host)
    return uri.takeIf { allowed }
}

/**
 * Locale.ROOT keeps the lowercasing independent of the default locale's case rules.
 */
private fun isLocalHostName(host: String): Boolean {
    val name = host.lowercase(Locale.ROOT)
    return name == "localhost" || name.endsWith(".localhost") || name.endsWith(".local")
}

/**
 * The JDK flags cover wildcard, loopback, link-local, site-local and multicast addresses. The byte
 * checks below add ranges those flags do not cover.
 */
internal fun desktopLinkPreviewAddressIsPublic(address: InetAddress): Boolean {
    if (
        address.isAnyLocalAddress ||
        address.isLoopbackAddress ||
        address.isLinkLocalAddress ||
        address.isSiteLocalAddress ||
        address.isMulticastAddress
    ) {
        return false
    }
    val bytes = address.address.map { it.toInt() and BYTE_MASK }
    return if (address is Inet6Address) ipv6IsPublic(bytes) else ipv4IsPublic(bytes)
}

/**
 * firstWord is the first 16 bits; for example, bytes 0x20 and 0x01 give 0x2001.
 */
private fun ipv6IsPublic(bytes: List<Int>): Boolean {
    val first = bytes[0]
    val firstWord = (first shl BITS_PER_BYTE) or bytes[1]
    // The mask ignores the lowest bit, so first bytes 0xfc and 0xfd both match.
    val uniqueLocal = first and IPV6_UNIQUE_LOCAL_MASK == IPV6_UNIQUE_LOCAL_PREFIX
    val teredo = firstWord == TEREDO_PREFIX && bytes[2] == 0 && bytes[3] == 0
    // Bytes 2 through 7, the rest of the first 64 bits, must all be zero.
    val discard = firstWord == DISCARD_PREFIX &&
        bytes.subList(SIX_TO_FOUR_ADDRESS_START, IPV6_PREFIX_64_BYTES).all { it == 0 }
    if (uniqueLocal || teredo || discard) return false

    // Addresses without an embedded IPv4 address are public once they pass the checks above. An
    // embedded 4-byte address goes back through desktopLinkPreviewAddressIsPublic and takes the
    // IPv4 branch.
    val embedded = embeddedIpv4(bytes, firstWord) ?: return true
    val address = InetAddress.getByAddress(embedded.map(Int::toByte).toByteArray())
    return desktopLinkPreviewAddressIsPublic(address)
}

/** IPv4 address carried inside an IPv4-mapped/compatible, NAT64 or 6to4 IPv6 address. */
private fun embeddedIpv4(bytes: List<Int>, firstWord: Int): List<Int>? {
    // Bytes 0 to 9 must be zero. Bytes 10 and 11 must be both 0xff (mapped) or both zero
    // (compatible), and bytes 12 to 15 carry the IPv4 address. Example: ::ffff:7f00:1 yields [127,
    // 0, 0, 1], which fails the loopback check.
    val prefix = bytes.take(IPV4_MAPPED_PREFIX_LENGTH).all { it == 0 }
    val mapped = bytes.subList(IPV4_MAPPED_PREFIX_LENGTH, IPV4_MAPPED_ADDRESS_START)
        .all { it == BYTE_MASK }
    val compatible = bytes.subList(IPV4_MAPPED_PREFIX_LENGTH, IPV4_MAPPED_ADDRESS_START)
        .all { it == 0 }
    val trailing = bytes.subList(IPV4_MAPPED_ADDRESS_START, IPV6_ADDRESS_LENGTH)
    val nat64 = bytes.subList(
        SIX_TO_FOUR_ADDRESS_START,
        SIX_TO_FOUR_ADDRESS_START + NAT64_PREFIX_LOW.size,
    ) == NAT64_PREFIX_LOW
    return when {
        prefix && (mapped || compatible) -> trailing
        // Only bytes 0 to 3 are compared for NAT64; bytes 4 to 11 are not checked.
        firstWord == NAT64_PREFIX_HIGH && nat64 -> trailing
        firstWord == SIX_TO_FOUR_PREFIX ->
            bytes.subList(SIX_TO_FOUR_ADDRESS_START, SIX_TO_FOUR_ADDRESS_END)
        else -> null
    }
}

private fun ipv4IsPublic(bytes: List<Int>): Boolean {
    val first = bytes[0]
    val second = bytes[1]
    val local = first == 0 ||
        (first == CGNAT_FIRST_OCTET && second in CGNAT_SECOND_OCTETS) ||
        (first == BENCHMARK_FIRST_OCTET && second in BENCHMARK_SECOND_OCTETS) ||
        first >= MULTICAST_AND_RESERVED_FIRST_OCTET
    return !local
}

internal fun parseDesktopLinkPreviewTags(html: String, pageUrl: URI): DesktopLinkPreviewTags {
    // Unlike the read loop, this cut is case-sensitive. Without a literal "</head>", the whole
    // capped text, body included, is searched.
    val head = html.take(PREVIEW_PARSE_MAX_CHARS).substringBefore("</head>")
    val meta = LinkedHashMap<String, String>()
    for (tag in META_TAG_PATTERN.findAll(head)) {
        // associate keeps the last value when an attribute repeats within one tag. Across tags,
        // putIfAbsent keeps the first content found for each key.
        val attributes = ATTRIBUTE_PATTERN.findAll(tag.value).associate { match ->
            val value =
                (2..4).firstNotNullOfOrNull { group -> match.groups[group]?.value }.orEmpty()
            match.groupValues[1].lowercase(Locale.ROOT) to value
        }
        // property takes precedence over name; for example, a tag with name="description" and
        // content="x" stores the key "description".
        val key = attributes["property"]?.lowercase(Locale.ROOT)
            ?: attributes["name"]?.lowercase(Locale.ROOT)
        val content = attributes["content"]
        if (key != null && content != null) meta.putIfAbsent(key, content)
    }
    // The title tag is used only when neither og:title nor twitter:title gives non-blank text.
    val title = TITLE_TAG_PATTERN.find(head)?.groupValues?.get(1)?.cleanPreviewText()

    return DesktopLinkPreviewTags(
        title = meta.metaText("og:title", "twitter:title")
            ?: title?.takeIf(String::isNotBlank),
        description = meta.metaText("og:description", "twitter:description", "description"),
        siteName = meta.metaText("og:site_name"),
        imageUrl = meta.previewImageUrl(pageUrl),
    )
}

private fun Map<String, String>.previewImageUrl(pageUrl: URI): String? {
    val raw = PREVIEW_IMAGE_KEYS.firstNotNullOfOrNull { key ->
        get(key)?.trim()?.takeIf(String::isNotBlank)
    } ?: return null
    // Entities are decoded before resolving, so a query written with &amp; resolves correctly. The
    // result must still pass the https address rules.
    val resolved = runCatching { pageUrl.resolve(raw.decodePreviewEntities()) }.getOrNull()
    return resolved?.toString()?.let(::desktopLinkPreviewAddress)?.toString()
}

/**
 * Entities are decoded before whitespace is collapsed, so &nbsp; becomes a space and merges with
 * the spaces around it.
 */
private fun String.cleanPreviewText(): String {
    return decodePreviewEntities()
        .replace(WHITESPACE_RUN_PATTERN, " ")
        .trim()
        .take(PREVIEW_TEXT_MAX_CHARS)
}

private fun String.decodePreviewEntities(): String {
    // &amp; is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
    return replace(NUMERIC_ENTITY_PATTERN, ::decodeNumericEntity)
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
}

/**
 * The keys are tried in order, and a key whose text is blank after cleaning falls through to the
 * next one.
 */
private fun Map<String, String>.metaText(vararg keys: String): String? {
    return keys.firstNotNullOfOrNull { key ->
        get(key)?.cleanPreviewText()?.takeIf(String::isNotBlank)
    }
}

/**
 * Example: "&#x41;" is parsed with radix 16 and "&#65;" with radix 10; both give code 65, which
 * decodes to "A".
 */
private fun decodeNumericEntity(match: MatchResult): String {
    val radix = if (match.groupValues[1].isEmpty()) DECIMAL_RADIX else HEX_RADIX
    // Digits that do not fit the radix, as in "&#1a;", and code points above 0x10FFFF decode to an
    // empty string.
    val code = match.groupValues[2].toIntOrNull(radix) ?: return ""
    return if (Character.isValidCodePoint(code)) String(Character.toChars(code)) else ""
}
