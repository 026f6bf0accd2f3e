/*
 * Suspending contract that reads the human core and writes an update tied to an expected revision
 * string, returning a VersionedWriteResult typed with both the update and read response shapes.
 */
package space.pritezo.app.api

interface HumanCoreApi {
    suspend fun getHumanCore(): GetHumanCoreResponseDto
    suspend fun updateHumanCore(
        request: UpdateHumanCoreRequestDto,
        expectedRevision: String,
    ): VersionedWriteResult<UpdateHumanCoreResponseDto, GetHumanCoreResponseDto>
}
