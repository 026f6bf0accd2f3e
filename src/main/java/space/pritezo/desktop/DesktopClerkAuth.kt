/*
 * Runs desktop sign-in and then supplies session tokens. The browser returns an authorization code
 * to a loopback server. The code becomes an access token at the issuer, the API trades that token
 * for a ticket, and the ticket signs in a new device client whose rotating device token is saved.
 * Every request built with clerkUrl goes through clerkExchange, which passes the update-handoff
 * gate and saves rotated device tokens. currentToken mints session tokens from the device token
 * under a mutex and caches them, and tokenAccepted and tokenRefused feed the API's answers back.
 * initialize runs first; credential, cachedToken and the state flow are shared by all of these
 * paths.
 */
package space.pritezo.desktop

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.AuthTokenProvider
import space.pritezo.app.api.DesktopSessionTicket
import space.pritezo.app.api.DesktopSignInConfiguration
import space.pritezo.app.api.VxbeClientJson
import space.pritezo.app.auth.AuthShellCopy

/**
 * Thrown by mintToken when the service answers with a blank jwt.
 */
private const val SESSION_TOKEN_MISSING_ERROR = "session_token_missing"
private const val MILLISECONDS_PER_SECOND = 1_000L
private const val NANOSECONDS_PER_MILLISECOND = 1_000_000L
/**
 * A token stays fresh for its lifetime minus this margin: a 60 s JWT is fresh for (60 - 30) * 1000
 * = 30000 ms, and one whose lifetime cannot be read uses 45 s, so it is fresh for 15000 ms.
 */
private const val SESSION_TOKEN_REFRESH_MARGIN_SECONDS = 30L
private const val SESSION_TOKEN_FALLBACK_LIFETIME_SECONDS = 45L
/**
 * 401 and 403 are the statuses endsSession treats as the end of the session.
 */
private const val HTTP_STATUS_UNAUTHORIZED = 401
private const val HTTP_STATUS_FORBIDDEN = 403
private const val HTTP_STATUS_REQUEST_TIMEOUT = 408
/**
 * tokenRefreshFailure turns 408 and any status from 500 to 599 into a retryable TemporaryFailure.
 */
private const val HTTP_STATUS_SERVER_ERROR_MIN = 500
private const val HTTP_STATUS_SERVER_ERROR_MAX = 599
private const val AUTH_COMPLETE_STATUS = "complete"
/**
 * Every request built with clerkUrl adds this query flag with AUTH_TRUE_VALUE.
 */
private const val AUTH_NATIVE_PARAMETER = "_is_native"
private const val AUTH_TRUE_VALUE = "true"
private const val AUTH_ACTIVE_STATUS = "active"
/**
 * Besides 401 and 403, this code is the one that makes endsSession true; requireActive throws it
 * for any status other than active or pending.
 */
private const val AUTH_SESSION_MISSING_ERROR = "session_missing"
private const val SESSION_REPLACED_ERROR = "session_replaced"
private const val AUTH_DEVICE_CREDENTIAL_MISSING_ERROR = "device_credential_missing"
private const val AUTH_PENDING_STATUS = "pending"
/**
 * clerkExchange throws this code while the update hold is in place, and tokenRefreshFailure maps
 * it to TemporaryFailure.
 */
private const val UPDATE_HANDOFF_HOLD_ERROR = "update_handoff_in_progress"
/**
 * mintToken throws this code when credential no longer matches the session it minted for, so a
 * token for a replaced session is never cached.
 */
private const val TOKEN_REFRESH_SESSION_CHANGED = "token_refresh_session_changed"

/**
 * A non-2xx reply becomes a DesktopAuthException that carries the first service error's code, or
 * "http_<status>" such as "http_404" when the body has no readable error. Its message prefers
 * longMessage over message.
 */
private suspend inline fun <reified T : Any> HttpResponse.decodeClerkEnvelope(): ClerkEnvelope<T> {
    if (!status.isSuccess()) {
        val error = clerkErrorDetail()
        throw DesktopAuthException(
            error?.code ?: "http_${status.value}",
            error?.longMessage ?: error?.message,
            status.value
        )
    }
    return try {
        body<ClerkEnvelope<T>>()
    } catch (error: CancellationException) {
        // Cancellation is rethrown first so that the generic catch below cannot turn it into
        // malformed_response.
        throw error
    } catch (_: Exception) {
        throw DesktopAuthException("malformed_response")
    }
}

/**
 * Reads the whole body as text and keeps only the first listed error; a body that does not parse
 * as the error envelope gives null.
 */
internal suspend fun HttpResponse.clerkErrorDetail(): ClerkErrorDetail? {
    val bodyText = bodyAsText()
    val body = runCatching {
        VxbeClientJson.json.decodeFromString(ClerkErrorEnvelope.serializer(), bodyText)
    }.getOrNull()
    return body?.errors?.firstOrNull()
}

/**
 * Successful replies give null, so clerkExchange logs "http_<status>" for them instead.
 */
internal suspend fun HttpResponse.clerkErrorCode(): String? = if (status.isSuccess()) {
    null
} else {
    clerkErrorDetail()?.code
}

/**
 * Works like decodeClerkEnvelope, but for replies whose body is the resource itself: the OAuth
 * token, the session ticket and the session JWT.
 */
private suspend inline fun <reified T : Any> HttpResponse.decodeClerkResource(): T {
    if (!status.isSuccess()) {
        val error = clerkErrorDetail()
        throw DesktopAuthException(
            error?.code ?: "http_${status.value}",
            error?.longMessage ?: error?.message,
            status.value
        )
    }
    return try {
        body<T>()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        throw DesktopAuthException("malformed_response")
    }
}

/** Maps transient refresh failures to retryable API errors; TLS handshake failures pass through unchanged. */
internal fun tokenRefreshFailure(error: Exception): Exception {
    // This check must come before the IOException one, because SSLHandshakeException is an
    // IOException and would otherwise become NetworkFailure.
    if (error is SSLHandshakeException) {
        return error
    }
    if (error is IOException) return ApiError.NetworkFailure()

    if (error is DesktopAuthException) {
        // For example, 503 or 408 gives TemporaryFailure; 401 falls through and the exception is
        // returned unchanged.
        val retriesSameAuthority = error.httpStatus == HTTP_STATUS_REQUEST_TIMEOUT ||
                error.httpStatus in HTTP_STATUS_SERVER_ERROR_MIN..HTTP_STATUS_SERVER_ERROR_MAX
        val retriesHandoffHold = error.code == UPDATE_HANDOFF_HOLD_ERROR
        if (retriesSameAuthority || retriesHandoffHold) {
            return ApiError.TemporaryFailure()
        }
    }
    return error
}

/**
 * False when either side is null, so a signed-out state never matches. Device tokens are not
 * compared, so a rotation keeps the same session identity.
 */
internal fun StoredDesktopClerkCredential?.isSameSessionAs(
    other: StoredDesktopClerkCredential?
): Boolean = this != null && other != null &&
        clientId == other.clientId &&
        sessionId == other.sessionId

/**
 * Reads the unverified "id" claim from the middle JWT segment after removing any "Bearer " prefix.
 * A missing segment, bad base64, non-JSON or a non-string id gives null.
 */
fun desktopDeviceTokenClientId(deviceToken: String): String? = runCatching {
    val credential = deviceToken.removePrefix(BEARER_PREFIX)
    val payload = credential.split('.').getOrNull(1) ?: return@runCatching null
    VxbeClientJson.json.parseToJsonElement(
        String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)
    ).jsonObject["id"]
        ?.jsonPrimitive
        ?.takeIf(JsonPrimitive::isString)
        ?.content
}.getOrNull()

/**
 * Returns exp minus iat in seconds, for example 1060 - 1000 = 60. Missing or non-numeric claims or
 * a non-positive difference give null, and bad base64 or JSON throws, so the caller wraps it in
 * runCatching.
 */
internal fun decodeJwtLifetimeSeconds(token: String): Long? {
    val payload = token.split('.').getOrNull(1) ?: return null
    val claims = VxbeClientJson.json.parseToJsonElement(
        String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)
    ).jsonObject
    val expiresAt = claims["exp"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
    val issuedAt = claims["iat"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
    return (expiresAt - issuedAt).takeIf { it > 0 }
}

/**
 * Used only to build the redirect URI; the loopback server handles every path through its "/"
 * context.
 */
internal const val BROWSER_CALLBACK_PATH = "/callback"
/**
 * Appended to apiBaseUrl, whose trailing slash has been trimmed.
 */
private const val DESKTOP_SESSION_TICKET_PATH = "/api/desktop/session-ticket"
private const val BEARER_PREFIX = "Bearer "

/**
 * Desktop sign-in: the browser step (authorization code with PKCE, answered on a loopback
 * callback), the sign-in service session kept through a rotating device token in [credentialStore],
 * and the session token the API client sends, minted on demand and cached while fresh.
 *
 * [state] starts as Loading; [initialize] restores the saved session or reports what is missing.
 */
internal class DesktopClerkAuthController(
    private val configuration: DesktopConfiguration,
    private val scope: CoroutineScope,
    private val httpClient: HttpClient,
    private val diagnosticsLog: DesktopAuthDiagnosticsLog,
    private val onSignedOut: () -> Unit,
    private val credentialStore: DesktopCredentialStore = WindowsDpapiCredentialStore(configuration.environment),
    private val clocks: DesktopSessionTokenClocks = DesktopSessionTokenClocks.System,
    private val openBrowser: (String) -> Result<Unit> = ::openDesktopWebAddress,
) : AuthTokenProvider {
    private val mutableState = MutableStateFlow<DesktopAuthState>(DesktopAuthState.Loading)
    val state: StateFlow<DesktopAuthState> = mutableState.asStateFlow()

    /**
     * Unset values become empty strings, which missingConfigurationValues reports. Trailing
     * slashes are trimmed so that later concatenation starts from a bare base.
     */
    private val signIn = DesktopSignInConfiguration(
        clientId = configuration.signInClientId.orEmpty(),
        issuer = configuration.signInIssuer.orEmpty().trimEnd('/'),
    )
    private val frontendUrl = configuration.signInFrontendUrl.orEmpty().trimEnd('/')
    private val apiBaseUrl = configuration.apiBaseUrl.orEmpty().trimEnd('/')
    /**
     * clerkExchange enters and exits this gate around every request built with clerkUrl.
     */
    private val exchangeHold = DesktopClerkExchangeHold()
    /**
     * Only one mint runs at a time; callers waiting on the lock pick up the token the previous
     * holder cached.
     */
    private val tokenMutex = Mutex()

    /**
     * Null while signed out or before a restore; rotate saves new device tokens only while it is
     * set.
     */
    @Volatile private var credential: StoredDesktopClerkCredential? = null
    @Volatile private var cachedToken: CachedDesktopSessionToken? = null
    /**
     * The highest mintNumber the API has accepted. tokenRefused compares against it to tell a
     * token that has already worked from one that has not.
     */
    @Volatile private var acceptedMintNumber = 0L
    /**
     * Incremented only in mintToken, which runs only under tokenMutex, so mint numbers start at 1
     * and grow without repeats.
     */
    private var mintCount = 0L
    private var signInJob: Job? = null
    private var restoreJob: Job? = null

    /** Names of the settings this copy needs to sign in and lacks. */
    private fun missingConfigurationValues(): List<String> = listOfNotNull(
        "apiBaseUrl".takeIf { apiBaseUrl.isBlank() },
        "signInFrontendUrl".takeIf { frontendUrl.isBlank() },
        "signInClientId".takeIf { signIn.clientId.isBlank() },
        "signInIssuer".takeIf { signIn.issuer.isBlank() },
    )

    /**
     * Call this before anything else, because state stays Loading until it runs. Incomplete
     * configuration stops here without touching the credential store.
     */
    suspend fun initialize() {
        val missing = missingConfigurationValues()
        if (missing.isNotEmpty()) {
            diagnosticsLog.record("configuration_missing")
            mutableState.value = DesktopAuthState.ConfigurationMissing(missing)
            return
        }
        restore(retrying = false)
    }

    /** Tries the saved session again after RestoreUnavailable. */
    fun retryRestore() {
        val current = mutableState.value
        // Retries only from RestoreUnavailable when no retry is running, so repeated taps cannot
        // start two restores.
        if (current !is DesktopAuthState.RestoreUnavailable || current.retrying) return
        if (restoreJob?.isActive == true) return
        restoreJob = scope.launch { restore(retrying = true) }
    }

    private suspend fun restore(retrying: Boolean) {
        // On a retry, the credential kept in memory from the first attempt is used before reading
        // the store again.
        val stored = credential ?: loadCredential()
        if (stored == null) {
            mutableState.value = DesktopAuthState.SignedOut()
            return
        }
        // A retry shows RestoreUnavailable(retrying = true) instead of Loading, and that value
        // also blocks retryRestore.
        mutableState.value = if (retrying) DesktopAuthState.RestoreUnavailable(retrying = true) else DesktopAuthState.Loading
        try {
            // The credential is set before verifySession because rotate saves rotated device
            // tokens only while credential is non-null.
            credential = stored
            verifySession(stored)
            diagnosticsLog.record("restore_succeeded")
            mutableState.value = DesktopAuthState.SignedIn(stored.sessionId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val code = (error as? DesktopAuthException)?.code
            diagnosticsLog.record("restore_failed", code, error)
            // Only a refusal clears the stored credential. Network or server failures keep it so
            // that retryRestore can try again.
            if (error.endsSession()) {
                endSessionLocally(AuthShellCopy.SESSION_ENDED)
            } else {
                mutableState.value = DesktopAuthState.RestoreUnavailable(message = AuthShellCopy.failureForCode(code))
            }
        }
    }

    /** The saved session must still belong to the device's client and be active. */
    private suspend fun verifySession(stored: StoredDesktopClerkCredential) {
        // The client read confirms that the session is still listed for this device's client
        // before the session is touched.
        val client = clerkExchange(DesktopClerkEndpoint.ClientRead, stored.deviceToken) { token ->
            httpClient.get(clerkUrl("v1", "client")) {
                parameter(AUTH_NATIVE_PARAMETER, AUTH_TRUE_VALUE)
                header(HttpHeaders.Authorization, token)
            }
        }.decodeClerkEnvelope<ClerkClient>().response
        if (client.sessions.none { it.id == stored.sessionId }) throw DesktopAuthException(AUTH_SESSION_MISSING_ERROR)
        // Uses currentDeviceToken because the client read above may already have rotated and saved
        // a newer device token.
        val session = clerkExchange(DesktopClerkEndpoint.SessionTouch, currentDeviceToken(stored)) { token ->
            httpClient.submitForm(
                clerkUrl("v1", "client", "sessions", stored.sessionId, "touch"),
                Parameters.Empty,
            ) {
                parameter(AUTH_NATIVE_PARAMETER, AUTH_TRUE_VALUE)
                header(HttpHeaders.Authorization, token)
            }
        }.decodeClerkEnvelope<ClerkSession>().response
        // Only active passes. Pending throws session_pending, which endsSession ignores; any other
        // status throws session_missing, which ends the session.
        requireActive(session.status)
    }

    fun signInWithBrowser() {
        val current = mutableState.value
        // Setting submitting before the launch makes a second call return early instead of
        // starting another browser sign-in.
        if (current !is DesktopAuthState.SignedOut || current.submitting) return
        mutableState.value = DesktopAuthState.SignedOut(submitting = true)
        signInJob = scope.launch { runBrowserSignIn() }
    }

    fun cancelBrowserSignIn() {
        val current = mutableState.value
        // Works only while a browser sign-in is submitting. Cancelling the job ends the wait for
        // the code, and the finally block then stops the loopback server.
        if (current !is DesktopAuthState.SignedOut || !current.submitting) return
        signInJob?.cancel()
        signInJob = null
        diagnosticsLog.record("browser_sign_in_cancelled")
        mutableState.value = DesktopAuthState.SignedOut()
    }

    private suspend fun runBrowserSignIn() {
        val verifier = randomValue()
        val expectedState = randomValue()
        val code = CompletableDeferred<String>()
        // Port 0 lets the OS choose a free port on the loopback address, and the redirect URI
        // reads the chosen port back.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request, whatever its path, goes to completeCallback together with expectedState
        // and the deferred code.
        server.createContext("/") { exchange -> completeCallback(exchange, expectedState, code) }
        server.start()
        try {
            val redirectUri = "http://127.0.0.1:${server.address.port}$BROWSER_CALLBACK_PATH"
            val authorizeUrl = URLBuilder(signIn.issuer).apply {
                appendPathSegments("oauth", "authorize")
                parameters.append("response_type", "code")
                parameters.append("client_id", signIn.clientId)
                parameters.append("redirect_uri", redirectUri)
                // Only the S256 challenge goes to the browser; the verifier itself is sent later
                // in exchangeCode.
                parameters.append("code_challenge", pkceChallenge(verifier))
                parameters.append("code_challenge_method", "S256")
                parameters.append("state", expectedState)
            }.buildString()
            // A failure to open the browser throws here and ends in SignedOut with the browser
            // sign-in failure message.
            openBrowser(authorizeUrl).getOrThrow()
            diagnosticsLog.record("browser_opened")
            // Suspends until the deferred code completes or the job is cancelled by
            // cancelBrowserSignIn or signOut.
            val authorizationCode = code.await()
            val accessToken = exchangeCode(authorizationCode, redirectUri, verifier)
            val ticket = sessionTicket(accessToken)
            val signedIn = signInWithTicket(ticket)
            diagnosticsLog.record("sign_in_succeeded")
            mutableState.value = DesktopAuthState.SignedIn(signedIn.sessionId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Logs the service code when there is one, otherwise the exception message. Only
            // IOException gets the network-failure copy.
            diagnosticsLog.record("sign_in_failed", (error as? DesktopAuthException)?.code ?: error.message, error)
            mutableState.value = DesktopAuthState.SignedOut(
                message = if (error is IOException) AuthShellCopy.NETWORK_FAILURE else AuthShellCopy.BROWSER_SIGN_IN_FAILURE,
            )
        } finally {
            // Runs on success, failure and cancellation alike; stop(0) closes the server without
            // waiting for exchanges that are still open.
            server.stop(0)
        }
    }

    /** The code exchange at the issuer's token endpoint. */
    private suspend fun exchangeCode(code: String, redirectUri: String, verifier: String): String {
        // This form post goes straight to the issuer and not through clerkExchange, so it bypasses
        // the update hold and carries no device token.
        val response = httpClient.submitForm(
            URLBuilder(signIn.issuer).apply { appendPathSegments("oauth", "token") }.buildString(),
            parameters {
                append("grant_type", "authorization_code")
                append("code", code)
                append("redirect_uri", redirectUri)
                append("client_id", signIn.clientId)
                append("code_verifier", verifier)
            },
        )
        return response.decodeClerkResource<DesktopOAuthToken>().accessToken
    }

    /** The API turns the browser sign-in's access token into a one-time sign-in ticket. */
    private suspend fun sessionTicket(accessToken: String): String {
        // Not a clerkExchange either: the API is called with the browser sign-in's access token as
        // a Bearer credential.
        val response = httpClient.submitForm(
            apiBaseUrl + DESKTOP_SESSION_TICKET_PATH,
            Parameters.Empty,
        ) {
            header(HttpHeaders.Authorization, BEARER_PREFIX + accessToken)
        }
        return response.decodeClerkResource<DesktopSessionTicket>().ticket
    }

    /** Signs in on a new device client with [ticket] and keeps its credential. */
    private suspend fun signInWithTicket(ticket: String): StoredDesktopClerkCredential {
        var deviceToken: String? = null
        // No device token is sent, so rotate hands any readable Authorization header to the
        // callback as a new client's token. The send lambda ignores the empty token it receives.
        val envelope = clerkExchange(DesktopClerkEndpoint.SignIn, null, { token -> deviceToken = token }) { _ ->
            httpClient.submitForm(
                clerkUrl("v1", "client", "sign_ins"),
                parameters {
                    append("strategy", "ticket")
                    append("ticket", ticket)
                },
            ) {
                parameter(AUTH_NATIVE_PARAMETER, AUTH_TRUE_VALUE)
            }
        }.decodeClerkEnvelope<ClerkSignIn>()
        val signedIn = envelope.response
        // Both a complete status and a created session id are required before anything is saved.
        if (signedIn.status != AUTH_COMPLETE_STATUS) throw DesktopAuthException("session_activation_incomplete")
        val sessionId = signedIn.createdSessionId ?: throw DesktopAuthException("session_activation_incomplete")
        val token = deviceToken ?: throw DesktopAuthException(AUTH_DEVICE_CREDENTIAL_MISSING_ERROR)
        // Prefers the client id from the envelope, and falls back to the id claim inside the new
        // device token.
        val clientId = envelope.client?.id ?: desktopDeviceTokenClientId(token)
            ?: throw DesktopAuthException(AUTH_DEVICE_CREDENTIAL_MISSING_ERROR)
        // Checked only when the envelope lists the new session; an envelope without it skips the
        // activity check.
        envelope.client?.sessions?.firstOrNull { it.id == sessionId }?.let { requireActive(it.status) }
        val stored = StoredDesktopClerkCredential(
            deviceToken = token,
            clientId = clientId,
            sessionId = sessionId,
            deviceId = UUID.randomUUID().toString(),
        )
        // saveCredential also sets credential, and clearing cachedToken stops a token from an
        // earlier session from being served.
        saveCredential(stored)
        cachedToken = null
        return stored
    }

    /**
     * Signs out here at once (handing on the workspace-clear result as the message), then removes
     * the session at the sign-in service.
     */
    fun signOut(workspaceClearMessage: String? = null): Job = scope.launch {
        // Captured before endSessionLocally clears credential. The remote removal therefore uses
        // this device token, and any rotation in its reply is reported as SignedOut and not saved.
        val stored = credential
        signInJob?.cancel()
        diagnosticsLog.record("sign_out")
        endSessionLocally(workspaceClearMessage)
        if (stored != null) {
            try {
                clerkExchange(DesktopClerkEndpoint.SessionRemove, stored.deviceToken) { token ->
                    httpClient.submitForm(
                        clerkUrl("v1", "client", "sessions", stored.sessionId, "remove"),
                        Parameters.Empty,
                    ) {
                        parameter(AUTH_NATIVE_PARAMETER, AUTH_TRUE_VALUE)
                        header(HttpHeaders.Authorization, token)
                    }
                }.decodeClerkEnvelope<ClerkSession>()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Already signed out here; the service ends the session when it expires.
            }
        }
    }

    /**
     * Memory is cleared first, and store failures are ignored, so the app shows SignedOut even
     * when the store cannot be cleared.
     */
    private fun endSessionLocally(message: String?) {
        credential = null
        cachedToken = null
        runCatching { credentialStore.clear() }
        mutableState.value = DesktopAuthState.SignedOut(message = message)
        onSignedOut()
    }

    /** Waits for sign-in exchanges in flight and refuses new ones until [resumeAfterUpdateHandoff]. */
    suspend fun holdForUpdateHandoff() {
        exchangeHold.hold()
    }

    fun resumeAfterUpdateHandoff() {
        exchangeHold.release()
    }

    override suspend fun currentToken(): String? {
        // Returns null while not signed in, without any network call. A fresh cached token is
        // returned without taking the lock.
        if (mutableState.value !is DesktopAuthState.SignedIn) return null
        cachedToken?.takeIf { it.isFresh(clocks) }?.let { return it.token }
        return tokenMutex.withLock {
            // Checked again under the lock because another caller may have minted while this one
            // waited.
            cachedToken?.takeIf { it.isFresh(clocks) }?.let { return@withLock it.token }
            val stored = credential ?: throw DesktopAuthException(AUTH_DEVICE_CREDENTIAL_MISSING_ERROR)
            try {
                mintToken(stored).token
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A session is ended only if credential still points at the session being minted,
                // so a sign-in that completed meanwhile is left alone.
                if (error.endsSession() && credential.isSameSessionAs(stored)) {
                    endSessionLocally(AuthShellCopy.SESSION_ENDED)
                    return@withLock null
                }
                // Other failures reach the API client through tokenRefreshFailure as network,
                // temporary or unchanged errors.
                throw tokenRefreshFailure(error)
            }
        }
    }

    private suspend fun mintToken(stored: StoredDesktopClerkCredential): CachedDesktopSessionToken {
        // Both clocks are read before the request, so freshness counts from the send time and not
        // from the reply.
        val mintedAtNanos = clocks.monotonicNanos()
        val mintedAtWallMillis = clocks.wallEpochMillis()
        val jwt = clerkExchange(DesktopClerkEndpoint.SessionTokens, currentDeviceToken(stored)) { token ->
            httpClient.submitForm(
                clerkUrl("v1", "client", "sessions", stored.sessionId, "tokens"),
                Parameters.Empty,
            ) {
                parameter(AUTH_NATIVE_PARAMETER, AUTH_TRUE_VALUE)
                header(HttpHeaders.Authorization, token)
            }
        }.decodeClerkResource<ClerkToken>().jwt
        if (jwt.isBlank()) throw DesktopAuthException(SESSION_TOKEN_MISSING_ERROR)
        // A sign-out or another sign-in while the token was minted leaves this token unused.
        if (!credential.isSameSessionAs(stored)) throw DesktopAuthException(TOKEN_REFRESH_SESSION_CHANGED)
        // For example, a 60 s JWT gives freshForMillis (60 - 30) * 1000 = 30000, an unreadable one
        // gives (45 - 30) * 1000 = 15000, and a 20 s one is clamped to 0.
        val lifetimeSeconds = runCatching { decodeJwtLifetimeSeconds(jwt) }.getOrNull()
            ?: SESSION_TOKEN_FALLBACK_LIFETIME_SECONDS
        val minted = CachedDesktopSessionToken(
            token = jwt,
            sessionId = stored.sessionId,
            mintedAtNanos = mintedAtNanos,
            mintedAtWallMillis = mintedAtWallMillis,
            freshForMillis = (lifetimeSeconds - SESSION_TOKEN_REFRESH_MARGIN_SECONDS).coerceAtLeast(0L) * MILLISECONDS_PER_SECOND,
            mintNumber = ++mintCount,
        )
        cachedToken = minted
        return minted
    }

    /**
     * A refused token is never sent again. A refused token that the API never accepted may mean the
     * session ended elsewhere: the session is checked, and ended here when it is gone.
     */
    override suspend fun tokenRefused(token: String) {
        // Only the cached token matters; a refusal of an older token changes nothing.
        val refused = cachedToken?.takeIf { it.token == token } ?: return
        cachedToken = null
        // For example, if mint 3 was accepted, a refused mint 3 only drops the cache and the next
        // call mints again, while a refused mint 4 leads to a check of the session.
        if (refused.mintNumber <= acceptedMintNumber) return
        val stored = credential ?: return
        try {
            // Failures that do not end the session are ignored here; the next currentToken call
            // mints again.
            verifySession(stored)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (error.endsSession() && credential.isSameSessionAs(stored)) {
                diagnosticsLog.record("session_ended", (error as? DesktopAuthException)?.code, error)
                endSessionLocally(AuthShellCopy.SESSION_ENDED)
            }
        }
    }

    override fun tokenAccepted(token: String) {
        val accepted = cachedToken?.takeIf { it.token == token } ?: return
        // acceptedMintNumber only rises, so an acceptance reported late for an older token cannot
        // lower it.
        if (accepted.mintNumber > acceptedMintNumber) acceptedMintNumber = accepted.mintNumber
    }

    /**
     * Runs one exchange with the sign-in service under the update hold, and reads the rotated device
     * token from the reply's Authorization header: saved when it belongs to this device's client,
     * handed to [onNewClient] when the exchange started without a device token.
     */
    private suspend fun clerkExchange(
        endpoint: DesktopClerkEndpoint,
        deviceToken: String?,
        onNewClient: (String) -> Unit = {},
        send: suspend (String) -> HttpResponse,
    ): HttpResponse {
        // While the hold is in place, nothing is sent and the caller gets
        // update_handoff_in_progress.
        if (!exchangeHold.enter()) throw DesktopAuthException(UPDATE_HANDOFF_HOLD_ERROR)
        try {
            val response = try {
                // A missing device token is sent as an empty string; the SignIn request does not
                // use it.
                send(deviceToken.orEmpty())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Transport failures are logged with an Absent rotation, because there is no reply
                // to read.
                recordExchange(endpoint, DesktopClerkRotation.Absent, null, error)
                throw error
            }
            // The header is read before any body decoding, even on error replies, so a rotated
            // token is kept whatever the status.
            val rotation = rotate(response.headers[HttpHeaders.Authorization], deviceToken, onNewClient)
            // Logs lines such as "session_tokens_saved" with "http_200", or the service error code
            // when the request failed.
            recordExchange(endpoint, rotation, response.clerkErrorCode() ?: "http_${response.status.value}", null)
            return response
        } finally {
            // Exiting in finally keeps inFlight balanced, so hold never waits forever on an
            // exchange that threw.
            exchangeHold.exit()
        }
    }

    /** One line per exchange: endpoint and rotation outcome, with the error code or HTTP status. */
    private fun recordExchange(
        endpoint: DesktopClerkEndpoint,
        rotation: DesktopClerkRotation,
        code: String?,
        failure: Throwable?,
    ) {
        diagnosticsLog.record("${endpoint.diagnosticName}_${rotation.diagnosticName}", code, failure)
    }

    /**
     * Checks run in order: blank, same as sent, unreadable client id, no device token sent, signed
     * out, other client, and only then is the token saved.
     */
    private fun rotate(header: String?, sent: String?, onNewClient: (String) -> Unit): DesktopClerkRotation {
        if (header.isNullOrBlank()) return DesktopClerkRotation.Absent
        if (header == sent) return DesktopClerkRotation.Unchanged
        val clientId = desktopDeviceTokenClientId(header) ?: return DesktopClerkRotation.Unreadable
        if (sent == null) {
            onNewClient(header)
            return DesktopClerkRotation.NewClient
        }
        val current = credential ?: return DesktopClerkRotation.SignedOut
        if (clientId != current.clientId) return DesktopClerkRotation.OtherClient
        // The copy keeps the client, session and device id, and replaces only the device token.
        saveCredential(current.copy(deviceToken = header))
        return DesktopClerkRotation.Saved
    }

    /** The newest device token for [stored]'s session: a rotation may have replaced the one read. */
    private fun currentDeviceToken(stored: StoredDesktopClerkCredential): String =
        credential?.takeIf { it.isSameSessionAs(stored) }?.deviceToken ?: stored.deviceToken

    private fun loadCredential(): StoredDesktopClerkCredential? {
        // A failed load gives null. JSON that cannot be decoded clears the store, so restore then
        // reports SignedOut.
        val serialized = runCatching { credentialStore.load() }.getOrNull() ?: return null
        return runCatching {
            VxbeClientJson.json.decodeFromString(StoredDesktopClerkCredential.serializer(), serialized)
        }.getOrElse {
            credentialStore.clear()
            null
        }
    }

    private fun saveCredential(stored: StoredDesktopClerkCredential) {
        // Memory is updated only after the store accepts the write; if the save throws, credential
        // keeps its old value.
        credentialStore.save(VxbeClientJson.json.encodeToString(StoredDesktopClerkCredential.serializer(), stored))
        credential = stored
    }

    /**
     * Builds paths on the frontend URL; the sign-in flow's oauth paths are built on the issuer
     * instead.
     */
    private fun clerkUrl(vararg segments: String): String =
        URLBuilder(frontendUrl).apply { appendPathSegments(*segments) }.buildString()

    private fun requireActive(status: String) {
        when (status) {
            AUTH_ACTIVE_STATUS -> Unit
            AUTH_PENDING_STATUS -> throw DesktopAuthException("session_pending")
            else -> throw DesktopAuthException(AUTH_SESSION_MISSING_ERROR)
        }
    }

    /** A refusal from the sign-in service means the session is over; anything else may pass. */
    private fun Exception.endsSession(): Boolean =
        this is DesktopAuthException && (
            httpStatus == HTTP_STATUS_UNAUTHORIZED || httpStatus == HTTP_STATUS_FORBIDDEN || code == AUTH_SESSION_MISSING_ERROR
        )
}

/** The PKCE S256 challenge: base64url of the SHA-256 of the verifier, without padding. */
private fun pkceChallenge(verifier: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
    )
