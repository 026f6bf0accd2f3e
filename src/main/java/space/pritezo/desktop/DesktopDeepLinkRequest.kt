/*
 * Carries an HTTP request's method, path, optional token and optional content length.
 */
package space.pritezo.desktop

internal data class DesktopDeepLinkRequest(
    val method: String,
    val path: String,
    val token: String?,
    val contentLength: Int?,
)
