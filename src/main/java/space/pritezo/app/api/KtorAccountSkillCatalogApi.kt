/*
 * Calls two account skill endpoints through the executor's shared Ktor client: a GET catalog
 * search and a JSON POST import. Each call builds auth, applies it to the request, checks the
 * response with requireSuccess, then decodes the body, turning decoding exceptions into
 * malformedApiResponse.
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

class KtorAccountSkillCatalogApi(
    executor: KtorRequestExecutor
) : KtorCapabilityTransport(executor), AccountSkillCatalogApi {
    override suspend fun searchAccountSkillCatalog(query: String?): SkillCatalogSearchOutputDto {
        // Search passes false to newRequestAuth, while import passes true plus its idempotency
        // key.
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request(accountSkillRoute("_catalog")) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            // A null, empty or whitespace-only query sends no parameter; otherwise it is trimmed,
            // so "  deploy " is sent as "deploy".
            query?.takeIf(String::isNotBlank)?.let { term ->
                parameter("query", term.trim())
            }
        }
        // The body is decoded only after this check returns.
        executor.requireSuccess(response)
        // Undecodable payloads are reported as a malformed API response.
        return try {
            response.body<SkillCatalogSearchOutputDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun importAccountSkill(
        request: SkillImportRequestDto,
        idempotencyKey: String?
    ): SkillImportOutputDto {
        // A null idempotencyKey is passed through unchanged.
        val auth = executor.newRequestAuth(true, idempotencyKey)
        val response = executor.httpClient.request(accountSkillRoute("_import")) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        executor.requireSuccess(response)
        // Undecodable payloads are reported as a malformed API response.
        return try {
            response.body<SkillImportOutputDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }
}
