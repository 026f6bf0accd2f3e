/*
 * Checks an exact-value check-in batch and sends it to the session API, turning the result into a
 * CheckInSubmissionOutcome. submitSession builds the request first and returns Rejected if any
 * answer fails the checks. It then picks the idempotency key and hands the API call to submit,
 * which wraps the response or classifies the failure.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException

import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.ProvideExactValueCheckInAnswerDto
import space.pritezo.app.api.ProvideExactValueCheckInRequestDto
import space.pritezo.app.api.RespondToSessionCheckInResponseDto
import space.pritezo.app.api.SessionApi

class ExactValueCheckInSubmissionCoordinator(
    private val api: SessionApi,
    private val idempotencyKeys: ClientIdempotencyKeyProvider,
    private val errorMapper: ApiErrorMapper,
) {
    suspend fun submitSession(
        sessionId: String,
        checkInId: String,
        submission: ExactValueCheckInSubmission,
        retryIdempotencyKey: String?,
    ): CheckInSubmissionOutcome {
        // The request is built before a key is taken, so a rejected submission never uses a new
        // key.
        val request = requestForSubmission(checkInId, submission) ?: return CheckInSubmissionOutcome.Rejected
        // A caller retrying after RetryAvailable passes back the earlier key, so both attempts
        // carry the same key.
        val key = retryIdempotencyKey ?: idempotencyKeys.nextCheckInKey()

        return submit(
            call = {
                api.provideExactValueToSessionCheckIn(
                    sessionId,
                    checkInId,
                    request,
                    key,
                )
            },
            idempotencyKey = key,
        )
    }

    // Transient failures keep the idempotency key so the same submission can be retried.
    private suspend fun submit(
        call: suspend () -> RespondToSessionCheckInResponseDto,
        idempotencyKey: String,
    ): CheckInSubmissionOutcome =
        try {
            CheckInSubmissionOutcome.Submitted(call())
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, instead of being turned into
            // an outcome.
            throw exception
        } catch (exception: Exception) {
            // Only temporary and network failures hand the key back for a retry; every other
            // mapped error gives Rejected with no key.
            when (exception.toApiError(errorMapper)) {
                is ApiError.TemporaryFailure,
                is ApiError.NetworkFailure,
                -> CheckInSubmissionOutcome.RetryAvailable(idempotencyKey)

                is ApiError.AuthRequired,
                is ApiError.LimitReached,
                is ApiError.MalformedResponse,
                is ApiError.NotFound,
                is ApiError.ServerRejected,
                is ApiError.StaleOrConflict,
                is ApiError.Unexpected,
                is ApiError.UpgradeRequired,
                is ApiError.ValidationRejected,
                -> CheckInSubmissionOutcome.Rejected
            }
        }

    private fun admittedValue(value: String): String? {
        val normalized = value.trim()
        if (normalized.isEmpty()) return null
        // Trimmed text is accepted only when projectWithNotice reports zero hidden values.
        return normalized.takeIf { SecretAwareInputSafety.projectWithNotice(it).hiddenValueCount == 0 }
    }

    private fun requestForSubmission(
        checkInId: String,
        submission: ExactValueCheckInSubmission,
    ): ProvideExactValueCheckInRequestDto? =
        when (submission) {
            is ExactValueCheckInSubmission.Batch -> {
                if (submission.answers.isEmpty()) return null
                val answers = submission.answers.map { answer ->
                    val safeValue = admittedValue(answer.value) ?: return null
                    ProvideExactValueCheckInAnswerDto(answer.opaqueInputId, safeValue)
                }
                // Blank or repeated input ids reject the batch; for ids "a","a", distinct gives 1
                // against 2 answers, so null.
                if (answers.any { it.opaqueInputId.isBlank() } || answers.map { it.opaqueInputId }.distinct().size != answers.size) return null
                ProvideExactValueCheckInRequestDto(checkInId, answers)
            }
        }
}
