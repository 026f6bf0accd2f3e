/*
 * Plain record for a saved item, whose byte size may be absent.
 */
package space.pritezo.app.data

data class ReceiptSavedItemModel(
    val artifactId: String,
    val title: String,
    val kind: String,
    val delivery: String,
    val byteSize: Long?
)
