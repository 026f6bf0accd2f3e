/*
 * Sends lifecycle commands for one account skill to the server as authenticated JSON POST requests
 * and decodes the shared management result. Each public method hands its slug, request body and
 * optional idempotency key to a single private helper along with a fixed command word. The seven
 * operations therefore differ only in route and body type. The helper asks the executor for auth,
 * applies it to the request, posts the body and checks the status before decoding.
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

internal class KtorAccountSkillLifecycleApi(
    executor: KtorRequestExecutor,
) : KtorCapabilityTransport(executor), AccountSkillLifecycleApi {
    /**
     * Update, disable, enable and remove all share SkillVersionCommandRequestDto as the body; only
     * the command word passed to the helper distinguishes them.
     */
    override suspend fun updateAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto {
        return sendAccountSkillCommand(
            skillSlug = skillSlug,
            command = "update",
            request = request,
            idempotencyKey = idempotencyKey,
        )
    }

    override suspend fun disableAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto {
        return sendAccountSkillCommand(
            skillSlug = skillSlug,
            command = "disable",
            request = request,
            idempotencyKey = idempotencyKey,
        )
    }

    override suspend fun enableAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto {
        return sendAccountSkillCommand(
            skillSlug = skillSlug,
            command = "enable",
            request = request,
            idempotencyKey = idempotencyKey,
        )
    }

    override suspend fun removeAccountSkill(
        skillSlug: String,
        request: SkillVersionCommandRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto {
        return sendAccountSkillCommand(
            skillSlug = skillSlug,
            command = "remove",
            request = request,
            idempotencyKey = idempotencyKey,
        )
    }

    /**
     * Edit, undo and forget each send their own body type, which the reified helper serializes
     * without any per-type code.
     */
    override suspend fun editAccountSkill(
        skillSlug: String,
        request: SkillEditRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto {
        return sendAccountSkillCommand(
            skillSlug = skillSlug,
            command = "edit",
            request = request,
            idempotencyKey = idempotencyKey,
        )
    }

    override suspend fun undoAccountSkill(
        skillSlug: String,
        request: SkillUndoRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto {
        return sendAccountSkillCommand(
            skillSlug = skillSlug,
            command = "undo",
            request = request,
            idempotencyKey = idempotencyKey,
        )
    }

    override suspend fun forgetAccountSkill(
        skillSlug: String,
        request: SkillForgetRequestDto,
        idempotencyKey: String?,
    ): SkillManageOutputDto {
        return sendAccountSkillCommand(
            skillSlug = skillSlug,
            command = "forget",
            request = request,
            idempotencyKey = idempotencyKey,
        )
    }

    /**
     * Reified so the concrete Request type reaches setBody, letting the serializer pick the right
     * encoder for each DTO through a single code path.
     */
    private suspend inline fun <reified Request> sendAccountSkillCommand(
        skillSlug: String,
        command: String,
        request: Request,
        idempotencyKey: String?,
    ): SkillManageOutputDto {
        // Idempotency is requested on every command, so any caller-supplied key is carried on all
        // lifecycle operations alike.
        val auth = executor.newRequestAuth(
            includeIdempotency = true,
            idempotencyKey = idempotencyKey,
        )
        // The route is built from both the slug and the command word, so each operation reaches
        // its own endpoint for the same skill.
        val httpResponse = executor.httpClient.request(
            accountSkillRoute(skillSlug, command),
        ) {
            method = HttpMethod.Post
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // Status is checked before decoding so a failed call goes through the executor's check
        // instead of being parsed as a SkillManageOutputDto.
        executor.requireSuccess(httpResponse)
        // Undecodable bodies are reported as a malformed API response.
        return try {
            httpResponse.body<SkillManageOutputDto>()
        } catch (error: JsonConvertException) {
            malformedApiResponse()
        } catch (error: SerializationException) {
            malformedApiResponse()
        }
    }
}
