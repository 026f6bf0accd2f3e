package space.pritezo.app.api

interface EntitlementApi {
    suspend fun getEntitlement(): GetEntitlementResponseDto

    /**
     * Not supported by default; always throws `credit_commerce_not_supported`.
     */
    suspend fun getAllowanceBalance(): GetAllowanceBalanceResponseDto {
        // Implementations must override this to return a balance; this default never returns one.
        throw UnsupportedOperationException("credit_commerce_not_supported")
    }
}
