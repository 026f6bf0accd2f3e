/*
 * Carries an auth error code, which is also passed on as the exception message.
 */
package space.pritezo.desktop

internal class DesktopAuthException(
    val code: String,
    val safeMessage: String? = null,
    val httpStatus: Int? = null,
) : IllegalStateException(code)
