package space.pritezo.app.api

/**
 * Every result is nullable, so callers must handle null from each call.
 */
interface SessionActionApi {
    suspend fun stopSessionAction(actionId: String, request: StopTaskRequestDto): StopSessionActionResponseDto?
    suspend fun getSessionSavedFile(actionId: String, fileId: String): SavedFileAccessDto?
    suspend fun getSessionSavedFileContent(actionId: String, fileId: String): ByteArray?
}
