/*
 * Fetches the current account's profile by sending a GET to the /api/me path under root through
 * the shared executor's HTTP client. The request carries auth from the executor, the response
 * status is checked, and the body is then decoded into GetMeResponseDto.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

class KtorAccountApi(
  executor: KtorRequestExecutor
) : KtorCapabilityTransport(executor), AccountApi {
  override suspend fun getMe(): GetMeResponseDto {
    val auth = executor.newRequestAuth(false)
    val response = executor.httpClient.request("$root/api/me") {
      method = HttpMethod.Get
      executor.applyAuth(this, auth)
    }
    // The status check runs first, so decoding only happens once requireSuccess has returned.
    executor.requireSuccess(response)
    // Body decoding failures are reported as a malformed API response.
    return try {
      response.body<GetMeResponseDto>()
    } catch (e: JsonConvertException) {
      malformedApiResponse()
    } catch (e: SerializationException) {
      malformedApiResponse()
    }
  }
}
