/*
 * The four tones a DesktopAttachmentGuidance message can carry.
 */
package space.pritezo.desktop

internal enum class DesktopAttachmentGuidanceTone {
    Quiet,
    Active,
    Unsupported,
    Error,
}
