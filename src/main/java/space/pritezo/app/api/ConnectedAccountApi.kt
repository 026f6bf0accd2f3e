/*
 * Suspending contract for listing connected-account providers and accounts, starting and
 * confirming a connection flow, and disconnecting by provider key.
 */
package space.pritezo.app.api

interface ConnectedAccountApi {
    /**
     * The cursor defaults to null, so callers may omit it.
     */
    suspend fun listConnectedAccountProviders(cursor: String? = null): ListConnectedAccountProvidersResponseDto

    suspend fun listConnectedAccounts(): ListConnectedAccountsResponseDto

    suspend fun startConnectedAccountConnection(
        request: StartConnectedAccountConnectionRequestDto,
    ): StartConnectedAccountConnectionResponseDto

    suspend fun confirmConnectedAccountConnection(
        request: ConfirmConnectedAccountConnectionRequestDto,
    ): ConfirmConnectedAccountConnectionResponseDto

    suspend fun disconnectConnectedAccount(providerKey: String): DisconnectConnectedAccountResponseDto

    /**
     * Takes the same provider key as disconnectConnectedAccount but returns its own response type.
     */
    suspend fun disconnectAllConnectedAccounts(providerKey: String): DisconnectAllConnectedAccountsResponseDto
}
