/*
 * Plain value holding a memory's id, text and fromLabel string.
 */
package space.pritezo.app.ui.model

data class MemoryItem(
    val id: String,
    val text: String,
    val fromLabel: String,
)
