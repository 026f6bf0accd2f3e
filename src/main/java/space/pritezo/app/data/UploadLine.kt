/*
 * Classifies one uploaded text line; UploadBlockBuilder branches on each case to open, extend or
 * close a run of blocks.
 */
package space.pritezo.app.data

internal sealed interface UploadLine {
    data object Blank : UploadLine
    data class Heading(val text: String) : UploadLine
    data class Bullet(val text: String) : UploadLine
    data class Numbered(val text: String) : UploadLine

    /** Code fence marker; [language] may be null. */
    data class Fence(val language: String?) : UploadLine
    data class TableRow(val cells: List<String>) : UploadLine
    data class Text(val text: String) : UploadLine
}
