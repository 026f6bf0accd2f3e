package space.pritezo.app.api

/**
 * Every result is non-null; a failed call throws the mapped [ApiError] instead.
 */
interface SessionActionApi {
    suspend fun stopSessionAction(actionId: String, request: StopTaskRequestDto): StopSessionActionResponseDto
    suspend fun getSessionSavedFile(actionId: String, fileId: String): SavedFileAccessDto
    suspend fun getSessionSavedFileContent(actionId: String, fileId: String): ByteArray
}
