package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * @property balance Allowance balance.
 */
@Serializable
data class GetAllowanceBalanceResponseDto(
    val balance: AllowanceBalanceDto,
)
