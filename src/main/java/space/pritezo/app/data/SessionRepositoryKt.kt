package space.pritezo.app.data

import space.pritezo.app.api.ApiError

/**
 * Only temporary and network failures are treated as safe to replay automatically.
 */
internal fun ApiError.isSafeToRetry(): Boolean = when (this) {
    is ApiError.TemporaryFailure,
    is ApiError.NetworkFailure,
        -> true
    else -> false
}
