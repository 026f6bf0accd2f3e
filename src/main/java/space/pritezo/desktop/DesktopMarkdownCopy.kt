/*
 * Holds the fixed labels for a code block's copy button.
 */
package space.pritezo.desktop

internal object DesktopMarkdownCopy {
    const val COPY_CODE_ACTION = "Copy code"
    const val COPIED_LABEL = "Copied"
    const val CODE_LABEL = "Code"
}
