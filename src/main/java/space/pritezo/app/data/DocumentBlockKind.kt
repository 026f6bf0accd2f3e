/*
 * Lists the six kinds of document block, one per DocumentBlockModel variant.
 */
package space.pritezo.app.data

enum class DocumentBlockKind {
    Heading,
    Paragraph,
    Bullets,
    Numbered,
    Code,
    Table,
}
