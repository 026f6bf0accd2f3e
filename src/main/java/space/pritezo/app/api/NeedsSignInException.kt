package space.pritezo.app.api

/**
 * Raised when an operation requires a signed-in session.
 */
class NeedsSignInException : IllegalStateException("Sign in is required before this request can run.")
