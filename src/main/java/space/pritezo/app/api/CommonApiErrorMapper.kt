/*
 * Turns any error thrown during an API call into an ApiError that callers can handle in one way,
 * so timeouts, connection loss, bad response bodies and sign-in needs each reach the caller as a
 * distinct case.
 */
package space.pritezo.app.api

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import java.io.IOException
import java.net.SocketTimeoutException

object CommonApiErrorMapper : ApiErrorMapper {
    /**
     * The first matching branch wins. SocketTimeoutException is an IOException, so its branch must
     * stay above the IOException one or it would be reported as a network failure. An existing
     * ApiError passes through unchanged, and any other error becomes Unexpected.
     */
    override fun map(error: Throwable): ApiError =
        when (error) {
            is ApiError -> error
            is NeedsSignInException -> ApiError.AuthRequired()
            is JsonConvertException -> ApiError.MalformedResponse()
            is SerializationException -> ApiError.MalformedResponse()
            is HttpRequestTimeoutException -> ApiError.TemporaryFailure("That didn't finish in time. Check your connection and try again.")
            is SocketTimeoutException -> ApiError.TemporaryFailure("That didn't finish in time. Check your connection and try again.")
            is ConnectTimeoutException -> ApiError.NetworkFailure()
            is IOException -> ApiError.NetworkFailure()
            else -> ApiError.Unexpected()
        }
}
