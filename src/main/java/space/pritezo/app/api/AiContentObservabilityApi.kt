/*
 * Declares suspending calls to read and to update the AI content observability preference. An
 * update sends the caller's expected revision and returns a VersionedWriteResult typed with both
 * the update response and the read response.
 */
package space.pritezo.app.api

import space.pritezo.app.api.dto.GetAiContentObservabilityPreferenceResponseDto
import space.pritezo.app.api.dto.UpdateAiContentObservabilityPreferenceRequestDto
import space.pritezo.app.api.dto.UpdateAiContentObservabilityPreferenceResponseDto

interface AiContentObservabilityApi {
    /**
     * Takes no arguments, so a read carries no revision condition.
     */
    suspend fun getAiContentObservabilityPreference(): GetAiContentObservabilityPreferenceResponseDto
    suspend fun updateAiContentObservabilityPreference(
        request: UpdateAiContentObservabilityPreferenceRequestDto,
        expectedRevision: String,
    ): VersionedWriteResult<
        UpdateAiContentObservabilityPreferenceResponseDto,
        GetAiContentObservabilityPreferenceResponseDto,
        >
}
