/*
 * Holds one editable document's title and blocks, plus who last edited it and when.
 */
package space.pritezo.app.data

data class EditableArtifactModel(
    val artifactId: String,
    val artifactFormat: EditableArtifactFormat,
    val title: String,
    val blocks: List<DocumentBlockModel>,
    val lastEditedBy: EditableArtifactAuthor?,
    val updatedAt: String,
)
