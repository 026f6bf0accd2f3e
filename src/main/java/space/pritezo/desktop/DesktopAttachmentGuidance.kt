/*
 * Pairs a guidance message with the tone it is shown in.
 */
package space.pritezo.desktop

internal data class DesktopAttachmentGuidance(
    val text: String,
    val tone: DesktopAttachmentGuidanceTone,
)
