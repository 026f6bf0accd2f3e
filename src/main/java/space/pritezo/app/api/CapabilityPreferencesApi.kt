/*
 * Suspending contract for reading capability preferences and writing them against an expected
 * revision.
 */
package space.pritezo.app.api

interface CapabilityPreferencesApi {
    suspend fun getCapabilityPreferences(): GetCapabilityPreferencesResponseDto
    /**
     * The result type is parameterized over both the update response and the full read response.
     */
    suspend fun updateCapabilityPreferences(request: UpdateCapabilityPreferencesRequestDto, expectedRevision: String): VersionedWriteResult<UpdateCapabilityPreferencesResponseDto, GetCapabilityPreferencesResponseDto>
}
