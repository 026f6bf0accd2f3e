package space.pritezo.app.api

/**
 * Buddy text-channel pairing operations that are only supported on some backends.
 */
interface TextChannelApi {
    /**
     * Default bodies throw, so backends override only the pairing operations they actually
     * support.
     */
    suspend fun issueTextPairingCode(
        request: IssueTextPairingCodeRequestDto,
    ): IssueTextPairingCodeResponseDto {
        throw UnsupportedOperationException("Texting with Buddy is not supported.")
    }

    suspend fun disconnectTextChannel(): DisconnectTextChannelResponseDto {
        throw UnsupportedOperationException("Texting with Buddy is not supported.")
    }
}
