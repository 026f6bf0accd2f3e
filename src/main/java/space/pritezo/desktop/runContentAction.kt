/*
 * Suspends while invoking the given action once and passes on any exception it throws.
 */
package space.pritezo.desktop

internal suspend fun runContentAction(action: suspend () -> Unit) {
    action()
}
