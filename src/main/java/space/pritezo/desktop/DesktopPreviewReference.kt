/*
 * A serializable preview reference that converts to a SavedItem holding its name, actionId and
 * fileId, with two empty strings.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable
import space.pritezo.app.ui.model.SavedItem

@Serializable
data class DesktopPreviewReference(
    val actionId: String,
    val fileId: String,
    val name: String,
) {
    fun toSavedItem() = SavedItem(name, "", "", actionId, fileId)
}
