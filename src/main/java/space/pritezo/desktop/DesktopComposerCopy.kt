/*
 * Holds fixed user-facing text shown by the desktop composer.
 */
package space.pritezo.desktop

internal object DesktopComposerCopy {
    const val STEER_SHORTCUT_HINT = "Ctrl + Enter to send this next"
}
