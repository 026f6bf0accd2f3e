/*
 * Declares the editable-artifact calls as suspend functions, so callers must run them from a
 * coroutine. Every call is scoped by a session id. Fetch, delete and save also name one artifact,
 * and save alone sends a request body. Each call returns its own response DTO.
 */
package space.pritezo.app.api

import space.pritezo.app.api.dto.DeleteEditableArtifactResponseDto
import space.pritezo.app.api.dto.EditableArtifactEnvelopeDto
import space.pritezo.app.api.dto.ListEditableArtifactsResponseDto
import space.pritezo.app.api.dto.SaveEditableArtifactRequestDto
import space.pritezo.app.api.dto.SaveEditableArtifactResponseDto

interface EditableArtifactApi {
    suspend fun listEditableArtifacts(sessionId: String): ListEditableArtifactsResponseDto
    suspend fun getEditableArtifact(sessionId: String, artifactId: String): EditableArtifactEnvelopeDto
    suspend fun deleteEditableArtifact(sessionId: String, artifactId: String): DeleteEditableArtifactResponseDto
    suspend fun saveEditableArtifact(
        sessionId: String,
        artifactId: String,
        request: SaveEditableArtifactRequestDto,
    ): SaveEditableArtifactResponseDto
}
