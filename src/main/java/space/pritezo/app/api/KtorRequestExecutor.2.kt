package space.pritezo.app.api

internal const val HTTP_SUCCESS_STATUS_MIN: Int = 200
internal const val HTTP_SUCCESS_STATUS_MAX: Int = 299
private const val HTTP_SERVER_ERROR_STATUS_MIN: Int = 500
private const val HTTP_SERVER_ERROR_STATUS_MAX: Int = 599
private const val BEARER_PREFIX: String = "Bearer "

/**
 * Returns Nothing, so callers can write `?: malformedApiResponse()`; PublishedApi lets public
 * inline functions call it.
 */
@PublishedApi
@Suppress("ThrowsCount")
internal fun malformedApiResponse(): Nothing = throw ApiError.MalformedResponse()
