/*
 * Converts any thrown Throwable into an ApiError.
 */
package space.pritezo.app.api

interface ApiErrorMapper {
    fun map(error: Throwable): ApiError
}
