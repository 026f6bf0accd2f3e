/*
 * Names the preview categories a saved file can fall into.
 */
package space.pritezo.desktop

internal enum class DesktopSavedFilePreviewKind {
    Markdown,
    PlainText,
    Pdf,
    Image,
    Unsupported,
}
