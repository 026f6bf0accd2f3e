// Sign-in service stand-in: a small working replacement, in memory, of the sign-in service the
// desktop program signs in through (DesktopClerkAuthController). It serves
//  - the browser step: GET /oauth/authorize shows a page that sends the browser back to the
//    program's loopback callback with a code and the state (a client that does not ask for HTML,
//    such as curl, is sent back at once as the default account), and POST /oauth/token, the code
//    exchange (PKCE S256 checked);
//  - POST /api/desktop/session-ticket: the API turns that access token into a one-time ticket;
//  - the calls DesktopClerkEndpoint names: GET /v1/client, POST /v1/client/sign_ins (ticket),
//    POST /v1/client/sessions/{id}/touch|tokens|remove, with a device token sent in the
//    Authorization header and a rotated one sent back in it on every reply;
//  - session tokens: JWTs (HS256 with a key made at start; claims sub, sid, iat, exp) that expire
//    after StubSessions.tokenLifetimeSeconds. StubSessions.accountFor is the backend's bearer check.
// Settings (system property or environment variable): vxbe.stub.signin.clientId /
// VXBE_STUB_SIGNIN_CLIENT_ID (OAuth client id, default "vxbe-desktop"), vxbe.stub.signin.account /
// VXBE_STUB_SIGNIN_ACCOUNT (default account, "stub-account"), vxbe.stub.signin.tokenLifetimeSeconds /
// VXBE_STUB_SIGNIN_TOKEN_LIFETIME_SECONDS (default 60).
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private fun signInSetting(property: String, environmentVariable: String): String? =
    (System.getProperty(property) ?: System.getenv(environmentVariable))?.trim()?.ifEmpty { null }

/** The sign-in service's state: clients, sessions, codes and tickets, all in memory. */
object StubSessions {
    /** The OAuth client id the authorize and token calls must name. */
    var oauthClientId: String = signInSetting("vxbe.stub.signin.clientId", "VXBE_STUB_SIGNIN_CLIENT_ID") ?: "vxbe-desktop"

    /** The account the browser step signs in as when none is typed. */
    var defaultAccountId: String = signInSetting("vxbe.stub.signin.account", "VXBE_STUB_SIGNIN_ACCOUNT") ?: "stub-account"

    /** Lifetime of each session token (exp - iat); tests shorten it. */
    @Volatile
    var tokenLifetimeSeconds: Long =
        signInSetting("vxbe.stub.signin.tokenLifetimeSeconds", "VXBE_STUB_SIGNIN_TOKEN_LIFETIME_SECONDS")?.toLongOrNull() ?: 60L

    private const val CODE_LIFETIME_SECONDS = 300L
    private val random = SecureRandom()
    private val key = ByteArray(32).also(random::nextBytes)

    internal class Session(val id: String, val clientId: String, val accountId: String) {
        @Volatile var status: String = "active"
    }

    private class PendingCode(
        val accountId: String,
        val redirectUri: String,
        val challenge: String,
        val expiresAt: Long,
    )

    private class Grant(val accountId: String, val expiresAt: Long)

    private val clients = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val codes = ConcurrentHashMap<String, PendingCode>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val tickets = ConcurrentHashMap<String, Grant>()

    private fun now(): Long = System.currentTimeMillis() / 1000

    internal fun randomId(prefix: String): String {
        val bytes = ByteArray(18).also(random::nextBytes)
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** Account id for a live, unexpired session token with a valid signature, else null. */
    fun accountFor(bearerToken: String): String? {
        val claims = verify(bearerToken) ?: return null
        val expiresAt = claims["exp"]?.jsonPrimitive?.long ?: return null
        if (expiresAt <= now()) return null
        val session = sessions[claims["sid"]?.jsonPrimitive?.content] ?: return null
        if (session.status != "active") return null
        return claims["sub"]?.jsonPrimitive?.content?.takeIf { it == session.accountId }
    }

    /** Ends [sessionId] here, as a sign-out elsewhere would: its tokens are refused from now on. */
    fun endSession(sessionId: String) {
        sessions[sessionId]?.status = "ended"
    }

    /** Live sessions of [accountId], for tests. */
    fun activeSessionIds(accountId: String): List<String> =
        sessions.values.filter { it.accountId == accountId && it.status == "active" }.map { it.id }

    internal fun issueCode(accountId: String, redirectUri: String, challenge: String): String =
        randomId("code_").also { codes[it] = PendingCode(accountId, redirectUri, challenge, now() + CODE_LIFETIME_SECONDS) }

    /** The code exchange: one use, same redirect, S256(verifier) must equal the challenge. */
    internal fun exchangeCode(code: String, redirectUri: String, verifier: String): String? {
        val pending = codes.remove(code) ?: return null
        if (pending.expiresAt <= now() || pending.redirectUri != redirectUri) return null
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        if (challenge != pending.challenge) return null
        return randomId("oat_").also { accessTokens[it] = Grant(pending.accountId, now() + CODE_LIFETIME_SECONDS) }
    }

    internal fun issueTicket(accessToken: String): String? {
        val grant = accessTokens.remove(accessToken)?.takeIf { it.expiresAt > now() } ?: return null
        return randomId("ticket_").also { tickets[it] = Grant(grant.accountId, now() + CODE_LIFETIME_SECONDS) }
    }

    /** Signs in with a one-time ticket on [clientId] (a new client when null). */
    internal fun signInWithTicket(ticket: String, clientId: String?): Session? {
        val grant = tickets.remove(ticket)?.takeIf { it.expiresAt > now() } ?: return null
        val client = clientId ?: randomId("client_").also(clients::add)
        return Session(randomId("sess_"), client, grant.accountId).also { sessions[it.id] = it }
    }

    /** The client a device token names, when its signature holds and the client is known. */
    internal fun clientFor(deviceToken: String?): String? {
        val claims = deviceToken?.let(::verify) ?: return null
        return claims["id"]?.jsonPrimitive?.content?.takeIf { it in clients }
    }

    /** A new device token for [clientId]: every reply rotates it. */
    internal fun deviceToken(clientId: String): String = sign(
        buildJsonObject {
            put("id", clientId)
            put("rotating_token", randomId(""))
            put("iat", now())
        },
    )

    internal fun session(clientId: String, sessionId: String): Session? =
        sessions[sessionId]?.takeIf { it.clientId == clientId }

    internal fun sessionsOf(clientId: String): List<Session> = sessions.values.filter { it.clientId == clientId }

    internal fun sessionToken(session: Session): String {
        val issuedAt = now()
        return sign(
            buildJsonObject {
                put("sub", session.accountId)
                put("sid", session.id)
                put("iat", issuedAt)
                put("exp", issuedAt + tokenLifetimeSeconds)
            },
        )
    }

    private fun sign(claims: JsonObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(claims.toString().toByteArray())
        return "$header.$payload.${encoder.encodeToString(mac("$header.$payload"))}"
    }

    private fun verify(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(signature, mac("${parts[0]}.${parts[1]}"))) return null
        return runCatching {
            StubJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        }.getOrNull()
    }

    private fun mac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())
}

/** Routes of the sign-in service stand-in (see the top of this file). */
fun Route.installSignIn() {
    get("/oauth/authorize") {
        val query = call.request.queryParameters
        val redirectUri = query["redirect_uri"]
        val state = query["state"]
        val challenge = query["code_challenge"]
        if (query["client_id"] != StubSessions.oauthClientId || query["response_type"] != "code" ||
            redirectUri == null || !isLoopbackRedirect(redirectUri) || state == null || challenge == null ||
            query["code_challenge_method"] != "S256"
        ) {
            call.respondText("This sign-in request is not valid.", ContentType.Text.Plain, HttpStatusCode.BadRequest)
            return@get
        }
        val account = query["login_hint"]?.ifBlank { null } ?: StubSessions.defaultAccountId
        if (call.request.header(HttpHeaders.Accept)?.contains("text/html") == true) {
            call.respondText(authorizePage(call.request.uri, account), ContentType.Text.Html)
        } else {
            call.respondRedirect(callbackAddress(redirectUri, state, StubSessions.issueCode(account, redirectUri, challenge)))
        }
    }
    get("/oauth/authorize/continue") {
        val query = call.request.queryParameters
        val redirectUri = query["redirect_uri"]
        val state = query["state"]
        val challenge = query["code_challenge"]
        // Unlike the first step, this one does not check client_id or response_type again.
        if (redirectUri == null || !isLoopbackRedirect(redirectUri) || state == null || challenge == null) {
            call.respondText("This sign-in request is not valid.", ContentType.Text.Plain, HttpStatusCode.BadRequest)
            return@get
        }
        val target = if (query["deny"] != null) {
            URLBuilder(redirectUri).apply {
                parameters.append("error", "access_denied")
                parameters.append("state", state)
            }.buildString()
        } else {
            // A code is issued for whatever account is typed; nothing here asks for a password or
            // any other proof of the account.
            val account = query["account"]?.trim()?.ifBlank { null } ?: StubSessions.defaultAccountId
            callbackAddress(redirectUri, state, StubSessions.issueCode(account, redirectUri, challenge))
        }
        call.respondRedirect(target)
    }
    post("/oauth/token") {
        val form = call.receiveParameters()
        // A wrong grant_type or client_id also gets invalid_grant here, where RFC 6749 names
        // unsupported_grant_type and invalid_client. A successful reply carries no refresh_token.
        val accessToken = if (form["grant_type"] == "authorization_code" && form["client_id"] == StubSessions.oauthClientId) {
            StubSessions.exchangeCode(form["code"].orEmpty(), form["redirect_uri"].orEmpty(), form["code_verifier"].orEmpty())
        } else {
            null
        }
        if (accessToken == null) {
            call.respondJson(buildJsonObject { put("error", "invalid_grant") }, HttpStatusCode.BadRequest)
        } else {
            call.respondJson(
                buildJsonObject {
                    put("access_token", accessToken)
                    put("token_type", "Bearer")
                    put("expires_in", 300)
                },
            )
        }
    }
    post("/api/desktop/session-ticket") {
        val ticket = call.bearerToken()?.let(StubSessions::issueTicket)
        if (ticket == null) {
            call.respondApiError(HttpStatusCode.Unauthorized, "unauthorized", "That sign-in has expired.")
        } else {
            call.respondJson(buildJsonObject { put("ticket", ticket) })
        }
    }
    get("/v1/client") {
        val clientId = call.deviceClient() ?: return@get
        call.rotateDeviceToken(clientId)
        call.respondJson(
            buildJsonObject {
                put("response", clientJson(clientId))
                put("client", null as String?)
            },
        )
    }
    post("/v1/client/sign_ins") {
        val form = call.receiveParameters()
        val knownClient = StubSessions.clientFor(call.request.header(HttpHeaders.Authorization))
        val session = if (form["strategy"] == "ticket") {
            StubSessions.signInWithTicket(form["ticket"].orEmpty(), knownClient)
        } else {
            null
        }
        if (session == null) {
            call.respondClerkError(HttpStatusCode.UnprocessableEntity, "ticket_invalid", "The sign-in ticket is invalid or used.")
            return@post
        }
        call.rotateDeviceToken(session.clientId)
        call.respondJson(
            buildJsonObject {
                putJsonObject("response") {
                    put("object", "sign_in_attempt")
                    put("id", StubSessions.randomId("sia_"))
                    put("status", "complete")
                    put("created_session_id", session.id)
                }
                put("client", clientJson(session.clientId))
            },
        )
    }
    post("/v1/client/sessions/{sessionId}/{action}") {
        val clientId = call.deviceClient() ?: return@post
        val session = StubSessions.session(clientId, call.parameters["sessionId"].orEmpty())
        val action = call.parameters["action"]
        call.rotateDeviceToken(clientId)
        if (action !in setOf("touch", "tokens", "remove")) {
            call.respondClerkError(HttpStatusCode.NotFound, "resource_not_found", "Not found.")
            return@post
        }
        if (session == null || (session.status != "active" && action != "remove")) {
            call.respondClerkError(HttpStatusCode.Unauthorized, "session_missing", "The session has ended.")
            return@post
        }
        when (action) {
            "tokens" -> call.respondJson(
                buildJsonObject {
                    put("object", "token")
                    put("jwt", StubSessions.sessionToken(session))
                },
            )
            else -> {
                if (action == "remove") session.status = "removed"
                call.respondJson(
                    buildJsonObject {
                        put("response", sessionJson(session))
                        put("client", clientJson(clientId))
                    },
                )
            }
        }
    }
}

private fun isLoopbackRedirect(address: String): Boolean {
    val uri = runCatching { URI(address) }.getOrNull() ?: return false
    return uri.scheme == "http" && (uri.host == "127.0.0.1" || uri.host == "localhost") && uri.port > 0
}

private fun callbackAddress(redirectUri: String, state: String, code: String): String =
    URLBuilder(redirectUri).apply {
        parameters.append("code", code)
        parameters.append("state", state)
    }.buildString()

/** The client named by the request's device token; answers 401 and returns null when none is valid. */
private suspend fun ApplicationCall.deviceClient(): String? {
    val clientId = StubSessions.clientFor(request.header(HttpHeaders.Authorization))
    if (clientId == null) respondClerkError(HttpStatusCode.Unauthorized, "authentication_invalid", "Unknown device.")
    return clientId
}

private fun ApplicationCall.rotateDeviceToken(clientId: String) {
    response.header(HttpHeaders.Authorization, StubSessions.deviceToken(clientId))
}

private suspend fun ApplicationCall.respondClerkError(status: HttpStatusCode, code: String, message: String) {
    respondJson(
        buildJsonObject {
            putJsonArray("errors") {
                add(
                    buildJsonObject {
                        put("code", code)
                        put("message", message)
                        put("long_message", message)
                    },
                )
            }
        },
        status,
    )
}

private fun sessionJson(session: StubSessions.Session): JsonObject = buildJsonObject {
    put("object", "session")
    put("id", session.id)
    put("status", session.status)
    putJsonObject("user") { put("id", session.accountId) }
}

private fun clientJson(clientId: String): JsonObject = buildJsonObject {
    put("object", "client")
    put("id", clientId)
    put(
        "sessions",
        buildJsonArray {
            StubSessions.sessionsOf(clientId).filter { it.status == "active" }.forEach { add(sessionJson(it)) }
        },
    )
}

private fun authorizePage(authorizeUri: String, account: String): String {
    val query = authorizeUri.substringAfter('?', "")
    val hidden = query.split('&').filter { it.isNotEmpty() }.joinToString("\n") { pair ->
        val name = java.net.URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
        val value = java.net.URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
        """<input type="hidden" name="${html(name)}" value="${html(value)}">"""
    }
    return """<!doctype html>
<html><head><meta charset="utf-8"><title>Sign in (stand-in)</title></head>
<body style="font-family: sans-serif; max-width: 28rem; margin: 4rem auto">
<h1>Sign in</h1>
<p>Sign-in service stand-in. Choose the account to continue as.</p>
<form method="get" action="/oauth/authorize/continue">
$hidden
<label>Account <input name="account" value="${html(account)}"></label>
<p><button type="submit">Continue</button> <button type="submit" name="deny" value="1">Deny</button></p>
</form>
</body></html>
"""
}

private fun html(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
