/*
 * Sends a batch of product telemetry to the server as an authenticated JSON POST and confirms that
 * the server accepted it. One KtorRequestExecutor, built once per client, supplies the HTTP
 * client, the root URL, auth headers and the status check. submit builds and runs the request,
 * checks the response status, decodes the acceptance body and then tests its flag.
 */
package space.pritezo.app.telemetry

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import space.pritezo.app.api.AuthTokenProvider
import space.pritezo.app.api.DefaultRequestMetadataProvider
import space.pritezo.app.api.KtorRequestExecutor
import space.pritezo.app.api.RequestMetadataProvider
import space.pritezo.app.api.malformedApiResponse

class ProductTelemetryApiClient(
    baseUrl: String,
    tokenProvider: AuthTokenProvider,
    httpClient: HttpClient,
    requestIds: RequestMetadataProvider = DefaultRequestMetadataProvider,
) : ProductTelemetryApi {
    private val executor = KtorRequestExecutor(
        baseUrl,
        tokenProvider,
        httpClient,
        requestIds,
        "desktop"
    )

    override suspend fun submit(batch: ProductTelemetryBatchDto) {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.prepareRequest {
            url("${executor.root}/api/product-telemetry/v1/batches")
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(batch)
        }.execute()
        // The status is checked before decoding, so the body is only read as an acceptance after
        // requireSuccess returns.
        executor.requireSuccess(response)
        // Only decoding failures are reported as a malformed response.
        val accepted = try {
            response.body<ProductTelemetryAcceptedDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
        // A body that decodes but reports accepted as false still fails the call with an
        // IllegalStateException carrying this message.
        check(accepted.accepted) { "product_telemetry_not_accepted" }
    }
}
