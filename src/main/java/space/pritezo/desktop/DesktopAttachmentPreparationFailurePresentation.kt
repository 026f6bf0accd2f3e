/*
 * Pairs a user-facing failure message with a short diagnostic code.
 */
package space.pritezo.desktop

internal data class DesktopAttachmentPreparationFailurePresentation(
    val message: String,
    val diagnosticCode: String,
)
