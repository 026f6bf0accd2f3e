/*
 * Plain value holding one artifact's metadata; byte size and download path may be null.
 */
package space.pritezo.app.data

data class TaskArtifactModel(
    val artifactId: String,
    val actionId: String,
    val kind: String,
    val title: String,
    val createdAt: String,
    val delivery: String,
    val byteSize: Long?,
    val downloadPath: String?,
)
