/*
 * Maps an ApiError to the text shown when a close request fails. There are three outcomes:
 * connection errors, sign-in, and a generic retry. requestClose handles NotFound itself, so it
 * never gets that branch's text.
 */
@file:JvmName("KeptBrowserTabsRepositoryKt")

package space.pritezo.app.data

import space.pritezo.app.api.ApiError

/**
 * The when lists every case without else, so a new ApiError subtype needs a branch here.
 */
internal fun ApiError.toCloseFailureMessage(): String =
    when (this) {
        is ApiError.NetworkFailure,
        is ApiError.TemporaryFailure,
        -> "That didn't send. Check your connection and try again."

        is ApiError.AuthRequired -> "Sign in again, then ask for that tab to close."
        is ApiError.UpgradeRequired,
        is ApiError.NotFound,
        is ApiError.StaleOrConflict,
        is ApiError.ValidationRejected,
        is ApiError.ServerRejected,
        is ApiError.LimitReached,
        is ApiError.MalformedResponse,
        is ApiError.Unexpected,
        -> "The request to close that tab didn't go through. Try again in a moment."
    }
