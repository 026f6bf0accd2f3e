/*
 * Typed preparation failures, each code becoming the exception message; size checks raise the
 * first three, shrink outcomes the rest.
 */
package space.pritezo.desktop

internal enum class DesktopAttachmentPreparationFailure(
    val diagnosticCode: String,
) {
    EmptyFile("empty_file"),
    FileTooLarge("file_too_large"),
    VideoFileTooLarge("video_file_too_large"),
    VideoShrinkUnavailable("video_shrink_unavailable"),
    VideoShrinkFailed("video_shrink_failed"),
    VideoNeedsHevcDecoder("video_needs_hevc_decoder"),
    VideoUnreadable("video_unreadable"),
}
