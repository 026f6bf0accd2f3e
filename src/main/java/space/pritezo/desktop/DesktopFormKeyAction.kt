/*
 * Six plain constants naming the actions a form key press can resolve to.
 */
package space.pritezo.desktop

internal enum class DesktopFormKeyAction {
    None,
    MoveNext,
    MovePrevious,
    Submit,
    Steer,
    Dismiss,
}
