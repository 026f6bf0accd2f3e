/*
 * Display fields for one saved entry, with three optional identifiers defaulting to null.
 */
package space.pritezo.app.ui.model

data class SavedItem(
    val name: String,
    val kindLabel: String,
    val sizeLabel: String,
    val actionId: String? = null,
    val fileId: String? = null,
    val accountFileReference: String? = null,
)
