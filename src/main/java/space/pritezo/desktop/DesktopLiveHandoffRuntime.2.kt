package space.pritezo.desktop

import java.net.URI
import java.util.Locale
import java.util.UUID
import kotlin.time.Instant
import space.pritezo.app.data.LiveHandoffViewGrantModel

/** Maps a bridge method name to its exported native symbol, or returns it unchanged when unknown. */
fun desktopBrowserWebView2NativeFunctionName(methodName: String): String =
    when (methodName) {
        "closeAndRelease" -> "vxbe_webview2_close_and_release"
        "setBounds" -> "vxbe_webview2_set_bounds"
        "setInteractive" -> "vxbe_webview2_set_interactive"
        "create" -> "vxbe_webview2_create"
        "createYouTube" -> "vxbe_webview2_create_youtube"
        "createPerson" -> "vxbe_webview2_create_person"
        "runtimeAvailable" -> "vxbe_webview2_runtime_available"
        else -> methodName
    }

/**
 * Converts a JVM [Boolean] into its native integer flag (1 for `true`, 0 for `false`).
 */
internal fun Boolean.toNativeFlag(): Int = if (this) 1 else 0

/** Creation may start only while idle and when the pending request targets the attached host. */
internal fun canStartDesktopLiveHandoffCreation(
    runtimeClosed: Boolean,
    activeView: ActiveDesktopLiveHandoffView?,
    pending: PendingDesktopLiveHandoffOpen?,
    host: AttachedDesktopLiveHandoffHost?,
    creatingGeneration: Long?,
): Boolean {
    // Also refuses while another creation is in flight.
    val lifecycleAvailable = !runtimeClosed && activeView == null && creatingGeneration == null
    val requestMatchesHost = pending != null && host != null && pending.viewIdentity == host.viewIdentity
    return lifecycleAvailable && requestMatchesHost
}

/** A created view is kept only if its generation and identity still match the current request and host. */
internal fun canAcceptDesktopLiveHandoffCandidate(
    runtimeClosed: Boolean,
    currentGeneration: Long,
    candidate: ActiveDesktopLiveHandoffView,
    currentPending: PendingDesktopLiveHandoffOpen?,
    currentHost: AttachedDesktopLiveHandoffHost?,
): Boolean {
    // A view created for an older generation is refused even if the host still matches.
    val lifecycleMatches = !runtimeClosed && currentGeneration == candidate.generation
    val requestMatches = currentPending?.generation == candidate.generation
    val hostMatches = currentHost?.viewIdentity == candidate.viewIdentity
    return lifecycleMatches && requestMatches && hostMatches
}

/** Accepts only HTTPS viewer URLs on the default port that fit the given surface and mode. */
fun isAllowedDesktopLiveHandoffUrl(
    rawUrl: String,
    surface: String,
    mode: String,
    browserHandoffOrigin: String? = null,
): Boolean {
    // A malformed URL throws URISyntaxException, which is turned into false here. A URL without a
    // parsed server authority has a null host and is rejected.
    val parsed = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    val host = parsed.host?.lowercase(Locale.ROOT) ?: return false
    val surfaceMatchesHost = when (surface) {
        "browser" -> (mode == "watch" || mode == "take_over") &&
            isAllowedVxbeBrowserHandoffUrl(parsed, browserHandoffOrigin)
        "desktop" -> DESKTOP_E2B_HANDOFF_ALLOWED_HOST.matches(host) &&
            parsed.path == "/vnc.html" &&
            parsed.fragment == null &&
            hasRequiredE2BViewerQuery(parsed.rawQuery, mode)
        else -> false
    }
    // URI.port is -1 when the URL names no port, so this accepts an omitted port or an explicit
    // 443. The browser surface also requires -1, so an explicit 443 fails there.
    return parsed.scheme.equals(HTTPS_SCHEME, ignoreCase = true) &&
        surfaceMatchesHost &&
        parsed.userInfo == null &&
        (parsed.port == URI_DEFAULT_PORT || parsed.port == HTTPS_DEFAULT_PORT)
}

/** The configured origin must be a bare HTTPS origin, and the URL must share its host. */
private fun isAllowedVxbeBrowserHandoffUrl(parsed: URI, configuredOrigin: String?): Boolean {
    val expected = configuredOrigin?.let { origin -> runCatching { URI(origin) }.getOrNull() } ?: return false
    val expectedHost = expected.host?.lowercase(Locale.ROOT) ?: return false
    return expected.scheme.equals(HTTPS_SCHEME, ignoreCase = true) &&
        expected.userInfo == null &&
        expected.port == URI_DEFAULT_PORT &&
        expected.rawQuery == null &&
        expected.rawFragment == null &&
        (expected.rawPath.isNullOrEmpty() || expected.rawPath == "/") &&
        parsed.host.equals(expectedHost, ignoreCase = true) &&
        parsed.port == URI_DEFAULT_PORT &&
        parsed.rawFragment == null &&
        isAllowedVxbeBrowserHandoffPath(parsed.rawPath)
}

/** Rejects viewer paths with empty, `.` or `..` segments. */
private fun isAllowedVxbeBrowserHandoffPath(rawPath: String?): Boolean {
    // The path must match the whole pattern, and group 1 is what follows the two dotted token
    // segments. For example, "a//b" and "a/../b" fail.
    val viewerPath = rawPath?.let { DESKTOP_VXBE_HANDOFF_PATH.matchEntire(it) }?.groupValues?.get(1) ?: return false
    return viewerPath.split('/').none { segment -> segment.isEmpty() || segment == "." || segment == ".." }
}

/** The query must hold each known viewer parameter at most once, with values fitting the mode. */
private fun hasRequiredE2BViewerQuery(rawQuery: String?, mode: String): Boolean {
    // A missing query fails. An entry without "=" gets an empty value, so a bare "password" fails
    // the non-blank check.
    val entries = rawQuery
        ?.split("&")
        ?.map { entry -> entry.substringBefore("=") to entry.substringAfter("=", "") }
        ?: return false
    val allowedNames = setOf(
        E2B_AUTOCONNECT_QUERY_NAME,
        E2B_PASSWORD_QUERY_NAME,
        E2B_RESIZE_QUERY_NAME,
        E2B_VIEW_ONLY_QUERY_NAME,
    )
    if (entries.any { (name) -> name !in allowedNames }) return false
    // Duplicates are rejected here because toMap below would otherwise keep the last value
    // silently.
    if (entries.groupingBy { (name) -> name }.eachCount().values.any { count -> count != 1 }) return false
    val values = entries.toMap()
    // Any mode other than these two rejects the URL.
    val viewOnlyMatchesMode = when (mode) {
        "watch" -> values[E2B_VIEW_ONLY_QUERY_NAME] == E2B_VIEWER_ENABLED_VALUE
        "take_over" -> values[E2B_VIEW_ONLY_QUERY_NAME] == null
        else -> false
    }
    return values[E2B_AUTOCONNECT_QUERY_NAME] == E2B_VIEWER_ENABLED_VALUE &&
        values[E2B_RESIZE_QUERY_NAME] == "scale" &&
        !values[E2B_PASSWORD_QUERY_NAME].isNullOrBlank() &&
        viewOnlyMatchesMode
}

/**
 * The comparison is strict, so a grant is already invalid at exactly its deadline.
 */
fun isDesktopLiveHandoffOpenDeadlineValid(
    grant: LiveHandoffViewGrantModel,
    currentTime: Instant,
): Boolean = currentTime < grant.viewUrlMustOpenBy

/** A fresh, dash-free WebView2 profile name for each handoff. */
fun desktopLiveHandoffProfileName(): String =
    DESKTOP_LIVE_HANDOFF_PROFILE_PREFIX + UUID.randomUUID().toString().replace("-", "")

/**
 * Any change to id, URL or deadline gives a new identity, so a renewed grant counts as a different
 * view.
 */
fun desktopLiveHandoffViewIdentity(grant: LiveHandoffViewGrantModel): String =
    "${grant.handoffId}:${grant.accessUrl}:${grant.viewUrlMustOpenBy}"

private val DESKTOP_VXBE_HANDOFF_PATH =
    Regex("/live-handoff/v2\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+/([A-Za-z0-9._~/-]+)")
private const val E2B_AUTOCONNECT_QUERY_NAME = "autoconnect"
private const val E2B_PASSWORD_QUERY_NAME = "password"
private const val E2B_RESIZE_QUERY_NAME = "resize"
private const val E2B_VIEW_ONLY_QUERY_NAME = "view_only"
private const val E2B_VIEWER_ENABLED_VALUE = "true"
private val DESKTOP_E2B_HANDOFF_ALLOWED_HOST =
    Regex("6080-[a-z0-9](?:[a-z0-9-]{0,190}[a-z0-9])?\\.e2b\\.app")
private const val DESKTOP_LIVE_HANDOFF_PROFILE_PREFIX = "vxbe_handoff_"
private const val DESKTOP_BROWSER_WEB_VIEW_2_EVENT_READY = 1
private const val DESKTOP_BROWSER_WEB_VIEW_2_EVENT_UNAVAILABLE = 2
private const val DESKTOP_BROWSER_WEB_VIEW_2_CLOSE_TIMEOUT_MILLISECONDS = 10000
private const val DESKTOP_BROWSER_WEB_VIEW_2_BRIDGE_FILE_NAME = "vxbe_webview2_bridge.dll"
private const val DESKTOP_BROWSER_WEB_VIEW_2_BRIDGE_RESOURCE_PATH =
    "/space/pritezo/desktop/native/windows-x64/vxbe_webview2_bridge.dll"
private const val URI_DEFAULT_PORT = -1
private const val HTTPS_DEFAULT_PORT = 443
private const val HTTPS_SCHEME = "https"
