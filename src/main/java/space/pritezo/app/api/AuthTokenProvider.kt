package space.pritezo.app.api

interface AuthTokenProvider {
    /**
     * The result may be null, so callers must handle a missing token.
     */
    suspend fun currentToken(): String?

    /** Called when the API has refused [token]. */
    suspend fun tokenRefused(token: String)

    /** Called when the API has accepted [token]. */
    fun tokenAccepted(token: String)
}
