/*
 * Holds the fixed labels for a message's copy action.
 */
package space.pritezo.desktop

internal object DesktopMessageCopy {
    const val COPY_MESSAGE_ACTION = "Copy message"
    const val COPIED_LABEL = "Copied"
}
