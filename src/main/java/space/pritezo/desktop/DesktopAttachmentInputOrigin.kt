/*
 * Where an attachment came from, each origin with a lower-case code for diagnostics.
 */
package space.pritezo.desktop

internal enum class DesktopAttachmentInputOrigin(
    val diagnosticCode: String,
) {
    Chooser("chooser"),
    Drop("drop"),
    Paste("paste"),
}
