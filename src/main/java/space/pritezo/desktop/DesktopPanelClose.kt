/*
 * Pairs a close action with its description text.
 */
package space.pritezo.desktop

internal data class DesktopPanelClose(val description: String, val onClose: () -> Unit)
