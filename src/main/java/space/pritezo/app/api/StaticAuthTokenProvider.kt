/*
 * Returns the same fixed token, possibly null, on every call and ignores accepted and refused
 * notifications.
 */
package space.pritezo.app.api

class StaticAuthTokenProvider(private val token: String?) : AuthTokenProvider {
    override suspend fun currentToken(): String? = token

    override suspend fun tokenRefused(token: String) = Unit

    override fun tokenAccepted(token: String) = Unit
}
