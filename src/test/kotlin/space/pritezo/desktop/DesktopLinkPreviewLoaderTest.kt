/*
 * DesktopLinkPreviewLoader builds a card from a page's og:title, description and og:site_name meta
 * tags, following a relative redirect on its own. It returns null for a link that reaches a host
 * resolving to a private address, for a plain http URL, and for localhost. HTTP answers come from
 * a MockEngine handler keyed by exact URL. Name resolution is replaced through resolveHost, so the
 * address checks need no network.
 */
package space.pritezo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class DesktopLinkPreviewLoaderTest {
    /** The public web, as the preview client (no redirects followed) would meet it. */
    private val web = HttpClient(MockEngine) {
        // Because expectSuccess is false, 301 and 302 answers reach the loader instead of
        // throwing. Because followRedirects is false, the loader sees each hop, including one that
        // points into a private host.
        expectSuccess = false
        followRedirects = false
        engine {
            // Every unlisted URL returns a real page with a title. That means a null preview for
            // such a URL comes from the loader refusing the link, not from an empty page.
            addHandler { request ->
                when (request.url.toString()) {
                    "https://news.example/a" -> respond("", HttpStatusCode.MovedPermanently, headersOf(HttpHeaders.Location, "/story"))
                    "https://news.example/story" -> respond(
                        """<html><head><meta property="og:title" content="Tides &amp; moons"><meta name="description" content="Why the sea rises."><meta property="og:site_name" content="News"></head><body>…</body></html>""",
                        headers = headersOf(HttpHeaders.ContentType, "text/html; charset=utf-8"),
                    )
                    "https://news.example/inside" -> respond("", HttpStatusCode.Found, headersOf(HttpHeaders.Location, "https://intranet.example/"))
                    else -> respond("<title>private</title>", headers = headersOf(HttpHeaders.ContentType, "text/html"))
                }
            }
        }
    }

    @Test
    fun `a public page gives its card after a redirect, and links into private networks give none`() = runBlocking {
        val loader = DesktopLinkPreviewLoader(web, resolveHost = { host ->
            // news.example answers with a public address, intranet.example with a private one.
            listOf(InetAddress.getByAddress(host, if (host == "news.example") byteArrayOf(203.toByte(), 0, 113, 7) else byteArrayOf(10, 0, 0, 5)))
        })
        // /a answers 301 with the relative Location /story. The card's title has &amp; decoded to
        // &, and image is null because the page carries no image tag.
        assertEquals(DesktopLinkPreview("Tides & moons", "Why the sea rises.", "News", image = null), loader.preview("https://news.example/a"))
        // A redirect into intranet.example, a direct intranet link, a plain http URL and localhost
        // each produce no card.
        assertNull(loader.preview("https://news.example/inside"))
        assertNull(loader.preview("https://intranet.example/"))
        assertNull(loader.preview("http://news.example/story"))
        assertNull(loader.preview("https://localhost/"))
    }
}
