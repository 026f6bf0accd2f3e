/*
 * Models a document as typed blocks, each with a blockId plus its own content: a single text, a
 * list of items, or rows of cells.
 */
package space.pritezo.app.data

sealed interface DocumentBlockModel {
    val blockId: String

    data class Heading(override val blockId: String, val text: String) : DocumentBlockModel

    data class Paragraph(override val blockId: String, val text: String) : DocumentBlockModel

    data class Bullets(override val blockId: String, val items: List<String>) : DocumentBlockModel

    data class Numbered(override val blockId: String, val items: List<String>) : DocumentBlockModel

    data class Code(
        override val blockId: String,
        val language: String?,
        val text: String,
    ) : DocumentBlockModel

    data class Table(override val blockId: String, val rows: List<List<String>>) : DocumentBlockModel
}
