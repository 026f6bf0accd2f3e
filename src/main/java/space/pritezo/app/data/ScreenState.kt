/*
 * Lists the states a screen can be in: bare status objects for idle, loading, empty, offline and
 * needs-sign-in, Loaded with content, and three message-carrying failure states.
 */
package space.pritezo.app.data

/**
 * Because T is covariant, each Nothing-typed state can be assigned to a ScreenState of any content
 * type.
 */
sealed interface ScreenState<out T> {
    data object Idle : ScreenState<Nothing>
    data object Loading : ScreenState<Nothing>
    data object Empty : ScreenState<Nothing>
    data object Offline : ScreenState<Nothing>
    data object NeedsSignIn : ScreenState<Nothing>

    data class Loaded<T>(val content: T) : ScreenState<T>
    data class ServerRejected(val message: String) : ScreenState<Nothing>
    data class Limited(val message: String) : ScreenState<Nothing>
    data class UnexpectedFailure(val message: String) : ScreenState<Nothing>
}
