package space.pritezo.app.api

/**
 * Memory remote query and mutation contract.
 */
interface MemoryApi {
    /** Lists memories. */
    suspend fun listMemories(): ListMemoriesResponseDto

    /** Deletes one memory when its revision still matches. */
    suspend fun deleteMemory(entryId: String, expectedRevisionId: String): DeleteMemoryResponseDto

    /** Replaces the summary of one memory when its revision still matches. */
    suspend fun correctMemory(
        entryId: String,
        expectedRevisionId: String,
        summary: String
    ): CorrectMemoryResponseDto

    /** Lists stated shorthands. */
    suspend fun listStatedShorthands(): ListStatedShorthandsResponseDto

    /** Deletes one stated shorthand when its source revision still matches. */
    suspend fun deleteStatedShorthand(
        shorthandId: String,
        expectedSourceRevision: String
    ): DeleteStatedShorthandResponseDto
}
