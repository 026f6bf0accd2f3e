/*
 * Calls the buddy identity and email-address endpoints under root, using the executor's HTTP
 * client. Each method builds request auth, applies it, sends the request, checks the status with
 * requireSuccess and decodes the JSON body into a DTO. Any JsonConvertException or
 * SerializationException while decoding becomes malformedApiResponse. The two GET reads pass false
 * to newRequestAuth, while the PATCH and PUT writes pass true. renameBuddy alone is conditional:
 * it sends an If-Match revision and returns a 412 as ChangedElsewhere rather than an error.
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

class KtorBuddyIdentityApi(executor: KtorRequestExecutor) : KtorCapabilityTransport(executor), BuddyIdentityApi {
    override suspend fun getBuddyIdentity(): GetBuddyIdentityResponseDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request("$root/api/buddy") {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        // The status is checked before decoding, so an error body is never parsed as the identity
        // DTO.
        executor.requireSuccess(response)
        try {
            return response.body()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun renameBuddy(
        request: UpdateBuddyIdentityRequestDto,
        expectedRevision: String
    ): VersionedWriteResult<UpdateBuddyIdentityResponseDto, GetBuddyIdentityResponseDto> {
        val auth = executor.newRequestAuth(true)
        val response = executor.httpClient.request("$root/api/buddy") {
            method = HttpMethod.Patch
            executor.applyAuth(this, auth)
            // The If-Match revision makes the PATCH conditional, so a stale expectedRevision
            // yields the 412 handled below instead of overwriting a newer identity.
            executor.applyIfMatch(this, expectedRevision)
            contentType(ContentType.Application.Json)
            setBody(request)
        }

        // 412 Precondition Failed: the revision changed elsewhere; the body carries the current identity.
        if (response.status.value == HTTP_PRECONDITION_FAILED) {
            // This branch returns before requireSuccess runs, so the accepted token is noted here.
            executor.noteAcceptedToken(response)
            try {
                return VersionedWriteResult.ChangedElsewhere(response.body<GetBuddyIdentityResponseDto>())
            } catch (_: JsonConvertException) {
                malformedApiResponse()
            } catch (_: SerializationException) {
                malformedApiResponse()
            }
        }

        // Any status other than 412 goes through requireSuccess, so only a success status reaches
        // the Saved result.
        executor.requireSuccess(response)
        try {
            return VersionedWriteResult.Saved(response.body<UpdateBuddyIdentityResponseDto>())
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun getBuddyEmailAddress(): GetBuddyEmailAddressResponseDto {
        val auth = executor.newRequestAuth(false)
        val response = executor.httpClient.request("$root/api/buddy/email-address") {
            method = HttpMethod.Get
            executor.applyAuth(this, auth)
        }
        executor.requireSuccess(response)
        try {
            return response.body()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }

    override suspend fun claimBuddyEmailAddress(request: ClaimBuddyEmailAddressRequestDto): ClaimBuddyEmailAddressResponseDto {
        val auth = executor.newRequestAuth(true)
        val response = executor.httpClient.request("$root/api/buddy/email-address") {
            // PUT sends the whole claim request as the new email-address state, with the same
            // decoding rules as the read above.
            method = HttpMethod.Put
            executor.applyAuth(this, auth)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        executor.requireSuccess(response)
        try {
            return response.body()
        } catch (_: JsonConvertException) {
            malformedApiResponse()
        } catch (_: SerializationException) {
            malformedApiResponse()
        }
    }
}
