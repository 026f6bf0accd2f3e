/*
 * Source an attachment came from, with its serialized wire string and a label for display.
 */
package space.pritezo.app.data

import kotlinx.serialization.Serializable

@Serializable
enum class VisualAttachmentSourceKind(
    val wireValue: String,
    val label: String,
) {
    FilePicker("file_picker", "File"),
    Clipboard("clipboard", "Clipboard"),
}
