/*
 * Fetches billing entitlement and allowance balance through authenticated GET requests, each in
 * the same order: build auth, apply it to the request, check the response status, then decode the
 * JSON body into its DTO, with any decoding failure routed to malformedApiResponse().
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

class KtorEntitlementApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), EntitlementApi {
    override suspend fun getEntitlement(): GetEntitlementResponseDto {
        // A fresh auth value is built on every call and used only for this one request.
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.get("$root/api/billing/entitlement") {
            executor.applyAuth(this, auth)
        }
        // The status check runs before any attempt to decode the body.
        executor.requireSuccess(response)
        // Both Ktor's JsonConvertException and kotlinx SerializationException are caught, since a
        // bad payload can surface through either.
        return try {
            response.body<GetEntitlementResponseDto>()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }

    /**
     * Follows the same steps as getEntitlement; only the path and the response DTO differ.
     */
    override suspend fun getAllowanceBalance(): GetAllowanceBalanceResponseDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.get("$root/api/billing/allowance") {
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        return try {
            response.body<GetAllowanceBalanceResponseDto>()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }

}
