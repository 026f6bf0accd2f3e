/*
 * Fetches account skills over HTTP with Ktor. Each call creates request auth, sends a GET to the
 * account skill route, passes the response to the executor's success check, and then decodes the
 * body into a DTO. The executor supplies the client, the auth and the check, and both methods run
 * these steps in the same order.
 */
package space.pritezo.app.api

import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException

internal class KtorAccountSkillReadApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor),
    AccountSkillReadApi {
    override suspend fun listAccountSkills(
        query: String?,
        category: String?,
        limit: Int?,
    ): SkillListOutputDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request(accountSkillRoute()) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
            // Null filters are left out of the URL, not sent empty. For example, limit 20 with
            // query and category null sends only limit=20.
            query?.let { parameter("query", it) }
            category?.let { parameter("category", it) }
            limit?.let { parameter("limit", it) }
        }
        // Runs before decoding, so the catches below only see responses this check lets through.
        executor.requireSuccess(response)
        // A body that cannot be decoded is reported as a malformed API response.
        return try {
            response.body<SkillListOutputDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getAccountSkill(skillSlug: String): SkillViewOutputDto {
        val auth = executor.newRequestAuth(false)
        // The slug picks one skill through the route, and no query parameters are added.
        val response = executor.httpClient.request(accountSkillRoute(skillSlug)) {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        // A body that cannot be decoded is reported as a malformed API response.
        return try {
            response.body<SkillViewOutputDto>()
        } catch (e: JsonConvertException) {
            malformedApiResponse()
        } catch (e: SerializationException) {
            malformedApiResponse()
        }
    }
}
