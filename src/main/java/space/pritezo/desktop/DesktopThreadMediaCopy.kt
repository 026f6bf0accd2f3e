/*
 * Keeps the reset-view action label as a file-private compile-time constant.
 */
package space.pritezo.desktop

private object DesktopThreadMediaCopy {
    const val RESET_VIEW_ACTION: String = "Reset"
}
