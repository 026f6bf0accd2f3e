/*
 * Carries a typed failure while remaining an IllegalArgumentException whose message is the
 * failure's diagnostic code.
 */
package space.pritezo.desktop

internal class DesktopAttachmentPreparationException(
    val failure: DesktopAttachmentPreparationFailure,
) : IllegalArgumentException(failure.diagnosticCode)
