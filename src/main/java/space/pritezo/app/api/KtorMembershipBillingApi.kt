/*
 * Wraps four billing endpoints under the root URL in suspend calls that each follow the same path:
 * get request auth from the executor, send the request with that auth applied, pass the response
 * to requireSuccess, then decode the JSON body into the method's response DTO. Decoding errors
 * from Ktor or kotlinx.serialization are turned into malformedApiResponse(). The catalog call is a
 * GET. The checkout and portal calls are JSON POSTs that ask for an idempotency key in their auth.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

internal class KtorMembershipBillingApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor),
    MembershipBillingApi {
    override suspend fun getBillingCatalog(): GetBillingCatalogResponseDto {
        // The catalog request is built without an idempotency key, unlike the checkout and portal
        // calls below.
        val auth = executor.newRequestAuth(includeIdempotency = false)
        val response = executor.httpClient.request("$root/api/billing/catalog") {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        // The status check comes before decoding, so body() only runs once requireSuccess has
        // returned.
        executor.requireSuccess(response)
        // Undecodable payloads are reported as a malformed API response.
        return try {
            // body() takes its target type from the function's return type, here
            // GetBillingCatalogResponseDto.
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun createSubscriptionCheckoutSession(
        request: CreateWebCheckoutSessionRequestDto,
        idempotencyKey: String?,
    ): CreateWebCheckoutSessionResponseDto {
        // idempotencyKey may be null and is passed to the auth step as is.
        val auth = executor.newRequestAuth(includeIdempotency = true, idempotencyKey = idempotencyKey)
        val response = executor.httpClient.request("$root/api/billing/subscriptions/checkout") {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            // The JSON content type is set before setBody so the request DTO is sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun createCreditCheckoutSession(
        request: CreateCreditCheckoutSessionRequestDto,
        idempotencyKey: String?,
    ): CreateWebCheckoutSessionResponseDto {
        // Works like subscription checkout: only the path and the request DTO type differ, and
        // both return CreateWebCheckoutSessionResponseDto.
        val auth = executor.newRequestAuth(includeIdempotency = true, idempotencyKey = idempotencyKey)
        val response = executor.httpClient.request("$root/api/billing/credits/checkout") {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun createBillingPortalSession(): CreateBillingPortalSessionResponseDto {
        // No idempotencyKey is passed here, so the key comes from newRequestAuth's default for
        // that parameter.
        val auth = executor.newRequestAuth(includeIdempotency = true)
        val response = executor.httpClient.request("$root/api/billing/portal") {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            // An empty map serializes to an empty JSON object, so this POST sends {} rather than
            // no body.
            setBody(emptyMap<String, String>())
        }
        executor.requireSuccess(response)
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }
}
