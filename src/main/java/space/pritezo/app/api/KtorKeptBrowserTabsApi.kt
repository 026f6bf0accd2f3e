/*
 * Calls the kept browser tabs endpoints through the shared executor. Each method gets request
 * auth, sends an authenticated request under the kept-tabs path, checks the status with
 * requireSuccess, then decodes the body into its DTO. Both JSON decoding failure types end in
 * malformedApiResponse.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

internal class KtorKeptBrowserTabsApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), KeptBrowserTabsApi {
    override suspend fun listKeptBrowserTabs(): ListKeptBrowserTabsResponseDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request {
            url(root + KEPT_TABS_ROOT)
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        // The status check runs before decoding, so the body is only parsed after requireSuccess
        // returns.
        executor.requireSuccess(response)
        return try {
            response.body<ListKeptBrowserTabsResponseDto>()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun requestKeptBrowserTabClose(ref: String): RequestBrowserTabCloseResponseDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request {
            // ref goes through executor.pathSegment rather than being inserted raw, giving a path
            // such as /api/browser/kept-tabs/<segment>/close.
            url(root + "$KEPT_TABS_ROOT/${executor.pathSegment(ref)}/close")
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        return try {
            response.body<RequestBrowserTabCloseResponseDto>()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }

    private companion object {
        /**
         * Both methods build their URLs by appending this prefix to root.
         */
        const val KEPT_TABS_ROOT = "/api/browser/kept-tabs"
    }
}
