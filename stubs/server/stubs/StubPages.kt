// Backend stand-in: the https pages the assistant's links lead to, on loopback (the program opens a
// sign-in link only over https, which the stand-in's ktor CIO API can't serve):
//   /mcp-sign-in/<token> — a tool server's sign-in page; opening it signs in.
// A JDK HttpsServer with a self-signed certificate as the update server makes one, started the first
// time a page is needed; programs that open these pages trust its printed trust store (or, for curl,
// `stub-ca.pem` beside it). Its folder: -Dvxbe.stub.pages.dir, else a fresh temporary one.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/** A sign-in page: whose it is, until when it opens, and what opening it does (false once done). */
private class StubSignInPage(val name: String, val openBy: Instant, val signIn: () -> Boolean)

class StubPages internal constructor() {
    private var server: HttpsServer? = null
    private var trustStorePath: Path? = null
    private val signIns = ConcurrentHashMap<String, StubSignInPage>()

    /** `https://127.0.0.1:<port>`, starting the pages server if it isn't running. */
    val origin: String get() = "https://127.0.0.1:${started().address.port}"

    /** PKCS12 trust store holding the pages' certificate (password [trustStorePassword]). */
    val trustStore: Path
        get() {
            started()
            return trustStorePath!!
        }
    val trustStorePassword: String get() = STORE_PASSWORD

    /** The address of a sign-in page for [name], open until [openBy]; opening it runs [signIn] once. */
    fun signInPage(name: String, openBy: Instant, signIn: () -> Boolean): String {
        val path = "/mcp-sign-in/${newStubId("signin")}"
        signIns[path] = StubSignInPage(name, openBy, signIn)
        return origin + path
    }

    @Synchronized
    private fun started(): HttpsServer = server ?: run {
        val directory = System.getProperty("vxbe.stub.pages.dir")?.let { Path.of(it).also(Files::createDirectories) }
            ?: Files.createTempDirectory("vxbe-stub-pages")
        val (https, trust) = StubUpdateServer.loopbackHttpsServer(0, directory)
        https.createContext("/") { handle(it) }
        https.start()
        trustStorePath = trust
        server = https
        https
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = exchange.requestURI.path
            val get = exchange.requestMethod == "GET"
            // A sign-in link works once.
            val signIn = if (get) signIns.remove(path) else null
            val (status, text) = when {
                !get -> 405 to "That isn't something this page does."
                signIn == null -> 404 to "This link has expired."
                Instant.now().isAfter(signIn.openBy) -> 410 to "This sign-in link ran out. Ask Buddy for a new one."
                signIn.signIn() -> 200 to "Signed in to ${signIn.name}. You can go back to VXBE."
                else -> 200 to "You're already signed in to ${signIn.name}."
            }
            val escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            val body = "<html><body><p>$escaped</p></body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.responseHeaders.add("Cache-Control", "no-store")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }
}
