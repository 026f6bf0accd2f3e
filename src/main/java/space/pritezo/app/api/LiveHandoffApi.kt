package space.pritezo.app.api

import space.pritezo.app.api.dto.MintLiveHandoffViewResponseDto

interface LiveHandoffApi {
    /**
     * Suspending, so call it from a coroutine.
     */
    suspend fun mintLiveHandoffView(
        sessionId: String,
        handoffId: String,
    ): MintLiveHandoffViewResponseDto
}
