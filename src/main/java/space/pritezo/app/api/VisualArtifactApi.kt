package space.pritezo.app.api

/**
 * Visual artifacts of a session: upload, listing, content, derived images, playback copies and
 * delete. Every call is scoped by sessionId; per-artifact calls also require artifactId.
 */
interface VisualArtifactApi {
    suspend fun uploadVisualArtifact(
        sessionId: String,
        request: CreateVisualArtifactUploadRequestDto,
        body: VisualArtifactUploadBody,
    ): CreateVisualArtifactUploadResponseDto

    suspend fun listVisualArtifacts(
        sessionId: String,
        limit: Int?,
        cursor: String?,
    ): ListVisualArtifactsResponseDto

    suspend fun getVisualArtifact(sessionId: String, artifactId: String): GetVisualArtifactResponseDto

    suspend fun getVisualArtifactContent(sessionId: String, artifactId: String): ByteArray

    /**
     * Content reaches the caller only through writeChunk; only the first `size` bytes of each
     * buffer belong to the chunk.
     */
    suspend fun streamVisualArtifactContent(
        sessionId: String,
        artifactId: String,
        writeChunk: suspend (ByteArray, Int) -> Unit,
    )

    suspend fun getVisualArtifactPreview(sessionId: String, artifactId: String): ByteArray

    suspend fun getVisualArtifactDisplay(sessionId: String, artifactId: String): ByteArray

    suspend fun requestVisualArtifactPlaybackCopy(sessionId: String, artifactId: String): VideoPlaybackCopyStatusDto

    suspend fun streamVisualArtifactPlaybackCopy(
        sessionId: String,
        artifactId: String,
        writeChunk: suspend (ByteArray, Int) -> Unit,
    )

    suspend fun deleteVisualArtifact(sessionId: String, artifactId: String): DeleteVisualArtifactResponseDto
}
