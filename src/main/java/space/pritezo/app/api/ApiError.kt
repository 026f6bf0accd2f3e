/*
 * Defines a closed set of API failure kinds, each a RuntimeException whose message is text meant
 * for the user. Most kinds supply default wording, so callers can raise them without arguments.
 */
package space.pritezo.app.api

/**
 * Being sealed, a `when` over ApiError can be exhaustive without an else branch. Adding a subclass
 * forces every such `when` to handle it.
 */
sealed class ApiError(message: String) : RuntimeException(message) {
    data class AuthRequired(override val message: String = "Please sign in again.") :
        ApiError(message)

    data class UpgradeRequired(
        override val message: String = "Buddy access requires Pro.",
    ) : ApiError(message)

    data class NotFound(
        override val message: String = "That item could not be found.",
    ) : ApiError(message)

    data class StaleOrConflict(
        override val message: String = "This needs a quick refresh before it can go through.",
    ) : ApiError(message)

    data class ValidationRejected(
        override val message: String = "That request could not be sent.",
    ) : ApiError(message)

    /**
     * ServerRejected and LimitReached have no default message, so the caller must pass the text.
     */
    data class ServerRejected(override val message: String) : ApiError(message)

    data class LimitReached(override val message: String) : ApiError(message)

    data class TemporaryFailure(
        override val message: String = "Something went wrong on Nimbusly's end. Try again.",
    ) : ApiError(message)

    data class NetworkFailure(
        override val message: String = "You appear to be offline.",
    ) : ApiError(message)

    data class MalformedResponse(
        override val message: String = "The response could not be read.",
    ) : ApiError(message)

    data class Unexpected(
        override val message: String = "Something went wrong.",
    ) : ApiError(message)
}
