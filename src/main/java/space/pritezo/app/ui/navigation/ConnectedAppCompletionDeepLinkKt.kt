/*
 * Parses a raw deep-link string into a ConnectedAppCompletionDeepLink using only string slicing.
 * It checks the scheme, drops any fragment, and splits the rest into authority, path and query,
 * then hands the query to ktor's parser. Each field is looked up under several alternative
 * parameter names through firstValue, which takes the first non-blank match.
 */
@file:JvmName("ConnectedAppCompletionDeepLinkKt")

package space.pritezo.app.ui.navigation

import io.ktor.http.Parameters
import io.ktor.http.parseQueryString

/**
 * Parse `vxbe://connected-apps/complete` without depending on platform URI
 * classes. Returns null unless the scheme and route match and both a flow id
 * and a provider key are present.
 */
fun parseConnectedAppCompletionDeepLink(rawUri: String): ConnectedAppCompletionDeepLink? {
    val schemeEnd = rawUri.indexOf(SCHEME_SEPARATOR)
    if (schemeEnd <= 0 || !rawUri.substring(0, schemeEnd).equals("vxbe", ignoreCase = true)) return null
    // The fragment is cut off before splitting on '?', so a '?' inside the fragment never starts
    // the query.
    val afterScheme = rawUri.substring(schemeEnd + SCHEME_SEPARATOR.length)
        .substringBefore('#')
    val authorityAndPath = afterScheme.substringBefore('?')
    val query = afterScheme.substringAfter('?', missingDelimiterValue = "")
    val authority = authorityAndPath.substringBefore('/')
    // For example, "connected-apps/complete/x" gives authority "connected-apps" and path
    // "/complete/x"; startsWith also lets extra segments or "/completed" through.
    val path = authorityAndPath.removePrefix(authority)
    if (!authority.equals("connected-apps", ignoreCase = true) || !path.startsWith("/complete")) return null
    // A query the parser rejects becomes null instead of throwing; firstValue then finds nothing,
    // so the link fails at flowId.
    val parameters = runCatching { parseQueryString(query) }.getOrNull()
    // The camelCase name is tried before the snake_case one and blank values are skipped, so
    // "flowId=&flow_id=abc" yields "abc".
    val flowId = parameters.firstValue("flowId", "flow_id") ?: return null
    val providerKey = parameters.firstValue(
        "providerKey",
        "provider_config_key",
        "integrationId",
        "integration_id",
    ) ?: return null
    // Optional: if it is absent or blank under both names, it stays null and does not reject the
    // link.
    val connectionId = parameters.firstValue("connectionId", "connection_id")
    return ConnectedAppCompletionDeepLink(flowId, providerKey, connectionId)
}

private const val SCHEME_SEPARATOR = "://"

/**
 * When the receiver is null, every lookup gives null, so the result is null.
 */
private fun Parameters?.firstValue(vararg names: String): String? =
    names.firstNotNullOfOrNull { name -> this?.get(name)?.takeIf(String::isNotBlank) }
