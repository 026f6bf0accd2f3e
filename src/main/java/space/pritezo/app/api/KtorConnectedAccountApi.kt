/*
 * Implements the connected-account endpoints over the Ktor HTTP client. Each method takes auth
 * from the inherited executor, sends one request under root, lets executor.requireSuccess check
 * the response, and only then decodes the body into the declared response DTO. The two GET reads
 * pass false to newRequestAuth and the four POSTs pass true; what that flag changes is decided
 * inside the executor. Decode failures of either exception type become malformedApiResponse(), so
 * callers see one error for bad payloads.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import kotlinx.serialization.SerializationException

/**
 * Concrete [ConnectedAccountApi] that sends its requests through the executor and root
 * provided by [KtorCapabilityTransport].
 */
class KtorConnectedAccountApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), ConnectedAccountApi {
    override suspend fun listConnectedAccountProviders(
        cursor: String?,
    ): ListConnectedAccountProvidersResponseDto {
        // Auth is built before the request block, so the block itself only attaches it through
        // applyAuth.
        val auth = executor.newRequestAuth(false)
        val httpClient = executor.httpClient
        val response =
            httpClient.request("$root/api/connected-account-providers") {
                method = HttpMethod.Get
                executor.applyAuth(this, auth)
                // A null cursor leaves out the query parameter entirely; for example, cursor "abc"
                // gives ?cursor=abc, and null sends the bare path.
                cursor?.let { parameter("cursor", it) }
            }
        executor.requireSuccess(response)
        // body() takes its target type from the function's return type, so the DTO class named in
        // the signature decides what is decoded.
        return try {
            response.body()
        } catch (e: JsonConvertException) {
            // Undecodable payloads are reported as a malformed API response.
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun listConnectedAccounts(): ListConnectedAccountsResponseDto {
        val auth = executor.newRequestAuth(false)
        val httpClient = executor.httpClient
        val response =
            httpClient.request("$root/api/connected-accounts") {
                method = HttpMethod.Get
                executor.applyAuth(this, auth)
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

    override suspend fun startConnectedAccountConnection(
        request: StartConnectedAccountConnectionRequestDto,
    ): StartConnectedAccountConnectionResponseDto {
        // State-changing calls pass true here, unlike the false used by the two list reads.
        val auth = executor.newRequestAuth(true)
        val httpClient = executor.httpClient
        val response =
            httpClient.request("$root/api/connected-accounts/connect") {
                method = HttpMethod.Post
                executor.applyAuth(this, auth)
                contentType(ContentType.Application.Json)
                // The whole request DTO is sent as the JSON body, which the content type set just
                // above labels for the server.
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

    override suspend fun confirmConnectedAccountConnection(
        request: ConfirmConnectedAccountConnectionRequestDto,
    ): ConfirmConnectedAccountConnectionResponseDto {
        val auth = executor.newRequestAuth(true)
        val httpClient = executor.httpClient
        val response =
            httpClient.request("$root/api/connected-account-flows/${request.flowId}/confirm") {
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

    override suspend fun disconnectConnectedAccount(
        providerKey: String,
    ): DisconnectConnectedAccountResponseDto {
        val auth = executor.newRequestAuth(true)
        val httpClient = executor.httpClient
        val response =
            httpClient.request("$root/api/connected-accounts/$providerKey/disconnect") {
                method = HttpMethod.Post
                executor.applyAuth(this, auth)
                contentType(ContentType.Application.Json)
                // providerKey goes both into the path and into a freshly built request DTO in the
                // body.
                setBody(DisconnectConnectedAccountRequestDto(providerKey))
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

    override suspend fun disconnectAllConnectedAccounts(
        providerKey: String,
    ): DisconnectAllConnectedAccountsResponseDto {
        val auth = executor.newRequestAuth(true)
        val httpClient = executor.httpClient
        // Unlike the single disconnect, this call sends no body and no content type, so
        // providerKey reaches the server only through the path.
        val response =
            httpClient.request("$root/api/connected-accounts/$providerKey/disconnect-all") {
                method = HttpMethod.Post
                executor.applyAuth(this, auth)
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
