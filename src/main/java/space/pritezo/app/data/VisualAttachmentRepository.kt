/*
 * Sends session messages that carry uploaded attachments, and keeps a record for each upload in
 * visualUploadStore as it moves through staged, uploading, submitting, retry, cleanup and terminal
 * states. The public methods build or reload records, strip hidden values from the text through
 * SecretAwareInputSafety, and pass the records to the submission coordinator. That coordinator
 * serialises the work behind one mutex and checkpoints each step with writes checked against the
 * record's generation. It also settles failures into retry, cleanup or failed states. The replay
 * coordinator later walks stored pending records, grouped by message idempotency key. Accepted
 * records are held in an in-memory fence until their prepared file and their stored record are
 * both removed.
 */
package space.pritezo.app.data

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import space.pritezo.app.api.SendSessionMessageResponseDto
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.ByteArrayVisualArtifactUploadBody
import space.pritezo.app.api.SessionApi
import space.pritezo.app.api.SessionAttachmentApi
import space.pritezo.app.api.VisualArtifactApi
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.VisualArtifactUploadBody
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import space.pritezo.app.api.SendSessionMessageRequestDto
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import space.pritezo.app.api.TaskAttachmentRefDto

private const val PREPARED_FILE_MISSING = "prepared_file_missing"
private const val MISSING_SESSION_ID = "missing_session_id"

/**
 * The returned session and the returned message must both belong to the session the request
 * targeted. A mismatch throws AcceptedMessageOwnerMismatchException. The failure handlers treat
 * that as a message to clean up locally, not one to retry.
 */
internal fun requireAcceptedMessageOwner(
    response: SendSessionMessageResponseDto,
    sessionId: String,
) {
    if (response.session.sessionId != sessionId || response.message.sessionId != sessionId) {
        throw AcceptedMessageOwnerMismatchException()
    }
}

/**
 * Copies only the session, message and turn ids, which is all the onAccepted callbacks receive.
 */
internal fun BuddyMessageModel.toAcceptedMessageReference(): AcceptedMessageReference =
    AcceptedMessageReference(
        sessionId = sessionId,
        messageId = messageId,
        turnId = turnId,
    )

/**
 * Fallback text used when the user's text is blank. Only the kinds "video" and "image" get their
 * own wording; any other kind string gets the generic file sentence.
 */
internal fun VisualAttachmentUploadRecord.defaultMessageText(): String =
    when (attachmentKind) {
        "video" -> "Take a look at this video."
        "image" -> "Take a look at this image."
        else -> "Take a look at this file."
    }

/**
 * Failure code written to lastFailure when retries run out. Visual and non-visual attachments get
 * distinct codes, so the two cases stay distinguishable in stored records.
 */
internal fun VisualAttachmentUploadRecord.retryLimitReason(): String =
    if (isVisualAttachment) {
        "visual_upload_retry_limit"
    } else {
        "attachment_upload_retry_limit"
    }

/**
 * Source of the createdAt and updatedAt timestamps. The opt-in is needed because kotlin.time.Clock
 * is marked experimental.
 */
@OptIn(ExperimentalTime::class)
internal fun currentEpochMillis(): Long =
    Clock.System.now().toEpochMilliseconds()

/**
 * Turns a failed store check or a rejected generation-checked write into
 * VisualAttachmentUploadCanceledException. Callers catch that exception and end quietly instead of
 * writing a failure state.
 */
internal fun requireVisualUploadActive(active: Boolean) {
    if (!active) {
        throw VisualAttachmentUploadCanceledException()
    }
}

/**
 * A null value throws IllegalStateException whose message is failureCode, such as
 * PREPARED_FILE_MISSING.
 */
internal fun <T : Any> requiredVisualUploadValue(value: T?, failureCode: String): T =
    value ?: error(failureCode)

/**
 * onVisualAttachmentRetryQueued runs synchronously for records that a failed send leaves pending
 * for replay. onVisualAttachmentStateChanged runs after writes made through persistUploadRecord,
 * after successful generation-checked writes, and when accepted records are published. Secret
 * custody defaults to a cryptography that is unavailable.
 */
class VisualAttachmentRepository(
    private val visualApi: VisualArtifactApi,
    private val sessionAttachmentApi: SessionAttachmentApi,
    private val sessionApi: SessionApi,
    private val session: VisualAttachmentSessionPort,
    private val visualUploadStore: VisualAttachmentUploadStore,
    private val visualFileReader: VisualAttachmentPreparedFileReader,
    private val idempotencyKeys: ClientIdempotencyKeyProvider,
    private val errorMapper: ApiErrorMapper,
    private val onVisualAttachmentRetryQueued: (VisualAttachmentUploadRecord) -> Unit,
    private val onVisualAttachmentStateChanged: suspend (VisualAttachmentUploadRecord) -> Unit,
    private val secretShareStore: SecretShareStore = SecretShareStore(),
    private val secretCustodyClientCryptography: SecretCustodyClientCryptography =
        UnavailableSecretCustodyClientCryptography,
) {
    // Both coordinators are inner classes. They share this repository's store, file reader, fence
    // and callbacks instead of holding copies.
    private val replayCoordinator = VisualAttachmentReplayCoordinator()
    private val submissionCoordinator = VisualAttachmentSubmissionCoordinator()

    // Records are keyed by account. With no current account, every lookup and write in this class
    // uses the same fixed fallback id, so records stay findable.
    private fun effectiveAccountId(): String = session.currentAccountId ?: "acct_fake"

    // Byte-array entry point. It builds a new record whose prepared path is an "inline:" marker,
    // and the attachment's idempotency key serves as both the local id and the upload key. The
    // bytes go straight to the private overload as the upload body, so the file reader isn't used
    // for this first attempt.
    suspend fun sendSessionMessageWithAttachment(
        text: String,
        sessionId: String,
        attachment: PendingAttachmentUpload,
        bytes: ByteArray,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): VisualAttachmentUploadRecord? {
        // One timestamp is used for both createdAt and updatedAt, so a new record starts
        // unchanged. byteSize falls back to the array length: a 2048-byte array with no declared
        // size records 2048.
        val now = currentEpochMillis()
        val record =
            VisualAttachmentUploadRecord(
                accountId = effectiveAccountId(),
                localUploadId = attachment.idempotencyKey,
                localUri = attachment.localUri,
                preparedFilePath = "inline:${attachment.idempotencyKey}",
                sourceKind = attachment.sourceKind,
                displayName = attachment.displayName,
                title = attachment.title,
                mimeType = attachment.mimeType,
                byteSize = attachment.byteSize ?: bytes.size.toLong(),
                widthPx = attachment.widthPx,
                heightPx = attachment.heightPx,
                uploadIdempotencyKey = attachment.idempotencyKey,
                messageIdempotencyKey = idempotencyKeys.nextMessageKey(),
                sessionId = sessionId,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
                attachmentKind = attachment.attachmentKind,
            )
        return sendSessionMessageWithAttachment(
            text,
            record,
            ByteArrayVisualArtifactUploadBody(bytes),
            onAccepted,
        )
    }

    // Entry point for a record that is already stored or staged. The file is read only when no
    // backend attachment id exists yet; if one exists, only the message still has to be sent. A
    // failed read marks the record Failed, shows a rejection, and returns null without contacting
    // the server.
    suspend fun sendSessionMessageWithAttachment(
        text: String,
        record: VisualAttachmentUploadRecord,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): VisualAttachmentUploadRecord? {
        // If the stored copy is mid-submission in the same generation, it wins over the caller's
        // copy, so its remote ids and uncertain state are kept.
        val retainedRecord = submissionCoordinator.retainedSubmissionRecord(record)
        val artifactBody =
            if (retainedRecord.backendAttachmentId == null) {
                try {
                    visualFileReader.uploadBody(retainedRecord.preparedFilePath)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // The failure is written over the record passed in, not the retained copy, and
                    // the state listener is notified.
                    persistUploadRecord(
                        record.copy(
                            state = VisualAttachmentUploadState.Failed,
                            lastFailure = "prepared_file_missing",
                            updatedAtEpochMillis = currentEpochMillis(),
                        ),
                    )
                    session.currentState =
                        AgentSessionScreenState.ServerRejected(
                            "That file can't be read anymore. Try adding it again.",
                        )
                    return null
                }
            } else {
                null
            }
        // A record already in MessageSubmitting keeps that state, because the message may already
        // have reached the server. Any other state restarts at ReadyToUpload.
        val refreshedRecord =
            retainedRecord.copy(
                state =
                    if (retainedRecord.state == VisualAttachmentUploadState.MessageSubmitting) {
                        retainedRecord.state
                    } else {
                        VisualAttachmentUploadState.ReadyToUpload
                    },
            )
        return sendSessionMessageWithAttachment(text, refreshedRecord, artifactBody, onAccepted)
    }

    // Shared path for the single-record overloads. It returns null when the message is accepted or
    // the upload was canceled. On any other failure it returns the stored record only if that
    // record was left pending for replay.
    private suspend fun sendSessionMessageWithAttachment(
        text: String,
        record: VisualAttachmentUploadRecord,
        body: VisualArtifactUploadBody?,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): VisualAttachmentUploadRecord? {
        session.currentState = AgentSessionScreenState.Loading
        try {
            // The visible text is replaced by its safe projection, and the hidden values are
            // staged for encrypted custody before anything is sent.
            val projection = SecretAwareInputSafety.projectWithNotice(text)
            val stagedHiddenValues = SecretCustodyClientEncryption.stage(
                projection.hiddenValues,
                secretCustodyClientCryptography,
            )
            // A MessageSubmitting record keeps its stored text and hidden-value count, since that
            // message may already be on the server with those values. Other records take the safe
            // text. Blank text, for example "   " on an image, becomes "Take a look at this
            // image."
            val latestRecord = if (record.state == VisualAttachmentUploadState.MessageSubmitting) {
                record
            } else {
                record.copy(
                    messageText = projection.safeText.ifBlank { null } ?: record.defaultMessageText(),
                    secretIngressHiddenValueCount = projection.hiddenValueCount,
                )
            }
            val acceptedRecord = submissionCoordinator.submitVisualAttachmentRecord(
                record = latestRecord,
                body = body,
                stagedHiddenValues = stagedHiddenValues,
                onAccepted = onAccepted,
            )
            // The refresh is best-effort: a failed reload leaves the screen state as it was, and
            // the accepted message is still treated as sent.
            refreshAfterAcceptedAttachmentMessage(acceptedRecord.sessionId)
            cleanupAcceptedLocalRecord(acceptedRecord)
            return null
        } catch (canceled: VisualAttachmentUploadCanceledException) {
            session.currentState = session.loadState(record.sessionId)
            return null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A record is handed back for retry only if the store still holds it and either it is
            // MessageSubmitting or the error is temporary or network-related. Otherwise null is
            // returned and the screen shows the mapped error.
            val apiError = error.toApiError(errorMapper)
            val pendingRecord = visualUploadStore.pending()
                .firstOrNull { entry ->
                    entry.accountId == record.accountId && entry.localUploadId == record.localUploadId &&
                        (entry.state == VisualAttachmentUploadState.MessageSubmitting ||
                            apiError is ApiError.TemporaryFailure ||
                            apiError is ApiError.NetworkFailure)
                }
            pendingRecord?.let(onVisualAttachmentRetryQueued)
            session.currentState = apiError.toAgentSessionScreenState()
            return pendingRecord
        }
    }

    // Multi-attachment send. Every record that isn't already submitting gets the first record's
    // message key, so the batch goes out as one message. Empty input returns at once without
    // touching screen state. The result lists the records queued for retry, and is empty on
    // success or cancellation.
    suspend fun sendSessionMessageWithAttachments(
        text: String,
        records: List<VisualAttachmentUploadRecord>,
        onAccepted: (AcceptedMessageReference) -> Unit = {},
    ): List<VisualAttachmentUploadRecord> {
        if (records.isEmpty()) return emptyList()
        session.currentState = AgentSessionScreenState.Loading
        val projection = SecretAwareInputSafety.projectWithNotice(text)
        val stagedHiddenValues = SecretCustodyClientEncryption.stage(
            hiddenValues = projection.hiddenValues,
            cryptography = secretCustodyClientCryptography,
        )
        // The shared key comes from the first record, even when that record is already
        // MessageSubmitting and keeps its own key unchanged.
        val sharedMessageKey = records.first().messageIdempotencyKey
        val normalized = records.map { record ->
            if (record.state == VisualAttachmentUploadState.MessageSubmitting) {
                return@map record
            }
            // Each record falls back to its own default text, so a blank message in a mixed batch
            // can get different wording per record. Only the first record's text is sent.
            record.copy(
                messageIdempotencyKey = sharedMessageKey,
                messageText = projection.safeText.ifBlank { record.defaultMessageText() },
                secretIngressHiddenValueCount = projection.hiddenValueCount,
                state = VisualAttachmentUploadState.ReadyToUpload,
            )
        }
        return try {
            val sent = submissionCoordinator.submitVisualAttachmentRecords(
                records = normalized,
                stagedHiddenValues = stagedHiddenValues,
                onAccepted = onAccepted,
            )
            // The coordinator has already required all records to share one session, so the first
            // record's session is the one to refresh.
            refreshAfterAcceptedAttachmentMessage(sent.first().sessionId)
            sent.forEach { record -> cleanupAcceptedLocalRecord(record) }
            emptyList()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: VisualAttachmentUploadCanceledException) {
            session.currentState = session.loadState(normalized.first().sessionId)
            emptyList()
        } catch (exception: Exception) {
            val mapped = exception.toApiError(errorMapper)
            // Records still pending in the store are queued for retry when the failure is
            // transient or the message had already been submitting.
            val queued = normalized.mapNotNull { input ->
                visualUploadStore.pending().firstOrNull { persisted ->
                    persisted.accountId == input.accountId &&
                        persisted.localUploadId == input.localUploadId &&
                        (
                            mapped is ApiError.TemporaryFailure ||
                                mapped is ApiError.NetworkFailure ||
                                persisted.state == VisualAttachmentUploadState.MessageSubmitting
                            )
                }?.also(onVisualAttachmentRetryQueued)
            }
            session.currentState = mapped.toAgentSessionScreenState()
            queued
        }
    }

    // The whole replay runs under the submission mutex, so it can't interleave with a live send.
    // kotlinx Mutex is not reentrant, so code inside must use the Locked variants. The result
    // reports whether replayable records remain afterwards.
    suspend fun replayPendingVisualAttachmentUploads(): Boolean = submissionCoordinator.withSubmissionLock {
        replayPendingVisualAttachmentUploadsLocked()
    }

    private suspend fun replayPendingVisualAttachmentUploadsLocked(): Boolean {
        val accountId = effectiveAccountId()
        // Records still fenced for local cleanup are merged over the stored pending ones.
        val pendingRecords = (
            visualUploadStore.pending()
                .filter { it.accountId == accountId }
                .associateBy { it.localUploadId } +
                acceptedLocalCleanupFence.filterValues { it.accountId == accountId }
            )
            .values
            .filter { it.state.isReplayableVisualUploadState() }
        // With no replayable record for this account, the screen state is left untouched.
        if (pendingRecords.isEmpty()) {
            return false
        }
        // Accepted records only need local cleanup. That cleanup runs first, and these records are
        // kept out of the batches so they are never resent.
        pendingRecords
            .filter { it.state == VisualAttachmentUploadState.AcceptedLocalCleanupPending }
            .forEach { cleanupAcceptedLocalRecord(it) }
        // Records that share a message key form one batch. For example, three records under key K
        // and one under key L give two batches.
        for (batch in pendingRecords
            .filter { it.state != VisualAttachmentUploadState.AcceptedLocalCleanupPending }
            .groupBy { it.messageIdempotencyKey }
            .values) {
            val replayed = replayCoordinator.replayVisualAttachmentBatch(batch)
            // A temporary or network failure stops any further batches and shows Offline. The
            // remaining records stay stored for the next replay.
            if (replayed == VisualReplayDisposition.StopForConnectivity) {
                session.currentState = AgentSessionScreenState.Offline
                return hasReplayableVisualAttachmentUploads()
            }
        }
        // The state is reloaded without a session id, because the batches may span sessions.
        session.currentState = session.loadState()
        return hasReplayableVisualAttachmentUploads()
    }

    // Checks only the store, not the in-memory fence, and filters each record by the current
    // account.
    fun hasReplayableVisualAttachmentUploads(): Boolean {
        return visualUploadStore.pending().any { record ->
            record.accountId == effectiveAccountId() &&
                record.isReplayableVisualUploadRecord()
        }
    }

    // Collects the paths of all stored pending records for every account, with no account filter.
    // Duplicate paths collapse into one.
    fun pendingVisualAttachmentPreparedFilePaths(): Set<String> {
        return visualUploadStore.pending()
            .map { it.preparedFilePath }
            .toSet()
    }

    // Persists the record as Staged and notifies the state listener. No generation check is made.
    suspend fun stageVisualAttachmentUpload(record: VisualAttachmentUploadRecord) {
        persistUploadRecord(
            record.copy(
                state = VisualAttachmentUploadState.Staged,
                updatedAtEpochMillis = currentEpochMillis(),
            ),
        )
    }

    // Returns the most recently updated Staged record for the current account, or null when there
    // is none.
    fun stagedVisualAttachmentUpload(): VisualAttachmentUploadRecord? {
        return visualUploadStore.pending()
            .filter { it.accountId == effectiveAccountId() && it.state == VisualAttachmentUploadState.Staged }
            .maxByOrNull { it.updatedAtEpochMillis }
    }

    // An unknown id returns without deleting anything. Otherwise the store entry is removed before
    // the prepared file is deleted. The record's state is not checked first.
    fun removeStagedVisualAttachmentUpload(localUploadId: String) {
        val accountId = effectiveAccountId()
        val record = visualUploadStore.get(accountId, localUploadId) ?: return
        visualUploadStore.remove(accountId = accountId, localUploadId = localUploadId)
        visualFileReader.deletePreparedFile(record.preparedFilePath)
    }

    // A null from requestCancellation means there was nothing to cancel, and false is returned.
    // This method does no remote cleanup; a later replay handles CancelRequested records through
    // replayCancellation.
    suspend fun cancelPendingVisualAttachmentUpload(localUploadId: String): Boolean {
        val canceled = visualUploadStore.requestCancellation(
            accountId = effectiveAccountId(),
            localUploadId = localUploadId,
            updatedAtEpochMillis = currentEpochMillis(),
        ) ?: return false
        onVisualAttachmentStateChanged(canceled)
        visualFileReader.deletePreparedFile(canceled.preparedFilePath)
        return true
    }

    // Maps localUploadId to an accepted record whose local cleanup isn't finished.
    // recordIsStillActive treats a fenced record as inactive, and replay merges fence entries over
    // stored ones. Entries are keyed by local id only, so the account is compared when an entry is
    // looked up.
    private val acceptedLocalCleanupFence = linkedMapOf<String, VisualAttachmentUploadRecord>()

    private fun rememberAcceptedLocalCleanup(records: List<VisualAttachmentUploadRecord>) {
        // Only records already marked AcceptedLocalCleanupPending may be fenced; anything else
        // throws IllegalArgumentException. The fence is written before the store, so it holds even
        // if the store write fails.
        require(records.all { it.state == VisualAttachmentUploadState.AcceptedLocalCleanupPending })

        records.forEach { record ->
            acceptedLocalCleanupFence[record.localUploadId] = record
        }
        // Persisting is best-effort; the in-memory fence already holds the records.
        try {
            visualUploadStore.replaceWithAcceptedLocalCleanup(records)
        } catch (e: Exception) {
        }
    }

    // Listener failures are swallowed one record at a time, so one failing record doesn't stop the
    // others from being published. Coroutine cancellation still propagates.
    private suspend fun publishAcceptedLocalCleanupState(records: List<VisualAttachmentUploadRecord>) {
        records.forEach { record ->
            try {
                onVisualAttachmentStateChanged(record)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
            }
        }
    }

    // Whatever state the record arrives in, it is fenced as AcceptedLocalCleanupPending. The file
    // is deleted before the store entry is removed. If either step throws, the fence keeps the
    // record, and a later replay picks it up through the merge.
    private fun cleanupAcceptedLocalRecord(record: VisualAttachmentUploadRecord) {
        val acceptedRecord = record.copy(state = VisualAttachmentUploadState.AcceptedLocalCleanupPending)
        acceptedLocalCleanupFence[acceptedRecord.localUploadId] = acceptedRecord
        // The fence entry is only dropped once the file and the stored record are gone.
        try {
            visualFileReader.deletePreparedFile(acceptedRecord.preparedFilePath)
            visualUploadStore.remove(acceptedRecord.accountId, acceptedRecord.localUploadId)
            acceptedLocalCleanupFence.remove(acceptedRecord.localUploadId)
        } catch (e: Exception) {
        }
    }

    // Unconditional upsert with no generation check, unlike persistActiveUploadRecord. It is used
    // for failure, cancel and staging writes that must land regardless of generation.
    private suspend fun persistUploadRecord(record: VisualAttachmentUploadRecord) {
        visualUploadStore.upsert(record)
        onVisualAttachmentStateChanged(record)
    }

    // A failed reload returns early and leaves the current screen state in place. Only coroutine
    // cancellation propagates.
    private suspend fun refreshAfterAcceptedAttachmentMessage(sessionId: String?) {
        val state = try {
            session.loadState(sessionId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return
        }
        // An exception from the state setter is also swallowed, so the accepted send is never
        // reported as failed.
        try {
            session.currentState = state
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
        }
    }

    // An uploaded attachment ready to go into a message: the checkpointed record with its remote
    // ids, the resolved text, the backend id and the reference.
    private data class PreparedRemoteAttachment(
        val record: VisualAttachmentUploadRecord,
        val messageText: String,
        val backendAttachmentId: String,
        val reference: TaskAttachmentRefDto,
    )

    // Raised when the checkpoint write after a successful upload fails. It carries the prepared
    // attachment, so the failure handlers still see the remote ids that were just created and can
    // keep or clean them up.
    private class RemoteAttachmentCheckpointException(
        val prepared: PreparedRemoteAttachment,
        val failure: Exception,
    ) : Exception(failure.message, failure)

    // Both ids stay null when an existing backend attachment was reused, which makes created
    // false.
    private data class RemoteAttachmentUpload(
        val visualArtifactId: String? = null,
        val sessionAttachmentId: String? = null,
        val reference: TaskAttachmentRefDto,
    ) {
        // True when this upload created a new remote artifact or attachment.
        val created: Boolean
            get() = visualArtifactId != null || sessionAttachmentId != null
    }

    // Retries, cancels, cleans up and resubmits stored visual attachment uploads.
    private inner class VisualAttachmentReplayCoordinator {
        /**
         * A single record goes through per-record replay. A batch with any cancellation is
         * replayed record by record, so the non-canceled records are resent as separate messages
         * and the result is always Continue. Any other batch is resent as one message with no
         * hidden values.
         */
        suspend fun replayVisualAttachmentBatch(records: List<VisualAttachmentUploadRecord>): VisualReplayDisposition {
            if (records.size == 1) {
                return replayVisualAttachmentRecord(records.first())
            }
            if (records.any { it.state == VisualAttachmentUploadState.CancelRequested || it.cancellationRequested }) {
                records.forEach { replayVisualAttachmentRecord(it) }
                return VisualReplayDisposition.Continue
            }
            return try {
                // Replay passes no staged hidden values and requires the records to still be
                // retained, so a record canceled since it was read ends the batch as a
                // cancellation.
                val accepted = submissionCoordinator.submitVisualAttachmentRecordsLocked(
                    records,
                    emptyList(),
                    { },
                    true,
                )
                accepted.forEach(::cleanupAcceptedLocalRecord)
                VisualReplayDisposition.Continue
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Temporary and network failures stop the replay for connectivity. Other failures
                // have already been settled on the records, so replay moves on to the next batch.
                val mapped = error.toApiError(errorMapper)
                if (mapped !is ApiError.TemporaryFailure && mapped !is ApiError.NetworkFailure) {
                    VisualReplayDisposition.Continue
                } else {
                    VisualReplayDisposition.StopForConnectivity
                }
            }
        }

        /**
         * Checks run in order: cancellation, then pending cleanup, then the retry limit, then
         * whether the record is still active. A record at the attempt limit that already has a
         * backend attachment id is still replayed, because only the message send remains.
         */
        suspend fun replayVisualAttachmentRecord(
            record: VisualAttachmentUploadRecord
        ): VisualReplayDisposition {
            // Because && binds tighter than ||, this matches CancelRequested, or CleanupPending
            // with the cancellation flag set.
            val cancellationRequested = record.state == VisualAttachmentUploadState.CancelRequested ||
                record.state == VisualAttachmentUploadState.CleanupPending &&
                record.cancellationRequested
            if (cancellationRequested) {
                replayCancellation(record)
                return VisualReplayDisposition.Continue
            }
            if (record.state == VisualAttachmentUploadState.CleanupPending) {
                replayCleanup(record)
                return VisualReplayDisposition.Continue
            }
            if (
                record.attemptCount >= VISUAL_ATTACHMENT_UPLOAD_MAX_ATTEMPTS &&
                record.backendAttachmentId == null
            ) {
                persistRetryLimitFailure(record)
                return VisualReplayDisposition.Continue
            }
            // A record that has been canceled, superseded, fenced or removed is skipped without
            // being written.
            if (!submissionCoordinator.recordIsStillActive(record)) {
                return VisualReplayDisposition.Continue
            }
            return replayActiveVisualAttachment(record)
        }

        /**
         * A successful remote delete makes the record Canceled and deletes the file. A failed
         * delete leaves it CleanupPending with a failure code, so the next replay tries the delete
         * again.
         */
        private suspend fun replayCancellation(record: VisualAttachmentUploadRecord) {
            val cleaned = submissionCoordinator.cleanupRemoteAttachment(record)
            persistUploadRecord(
                record.copy(
                    state = if (cleaned) {
                        VisualAttachmentUploadState.Canceled
                    } else {
                        VisualAttachmentUploadState.CleanupPending
                    },
                    lastFailure = if (cleaned) {
                        null
                    } else {
                        "canceled_remote_cleanup_pending"
                    },
                    updatedAtEpochMillis = currentEpochMillis()
                )
            )
            if (cleaned) {
                visualFileReader.deletePreparedFile(record.preparedFilePath)
            }
        }

        /**
         * After a successful remote delete, the record is removed from the store rather than
         * marked terminal. A failed delete leaves the record unchanged for the next replay.
         */
        private suspend fun replayCleanup(record: VisualAttachmentUploadRecord) {
            val cleaned = submissionCoordinator.cleanupRemoteAttachment(record)
            if (cleaned) {
                visualUploadStore.remove(record.accountId, record.localUploadId)
                visualFileReader.deletePreparedFile(record.preparedFilePath)
            }
        }

        /**
         * This is reached only when no backend attachment exists, so there is nothing remote to
         * delete. Only the record is failed and the file removed.
         */
        private suspend fun persistRetryLimitFailure(record: VisualAttachmentUploadRecord) {
            persistUploadRecord(
                record.copy(
                    state = VisualAttachmentUploadState.Failed,
                    lastFailure = record.retryLimitReason(),
                    updatedAtEpochMillis = currentEpochMillis()
                )
            )
            visualFileReader.deletePreparedFile(record.preparedFilePath)
        }

        /**
         * An unavailable body means readReplayUploadBody has already failed the record. Activity
         * is checked again after the read, because cancelPendingVisualAttachmentUpload doesn't
         * take the mutex and can change the record in between.
         */
        private suspend fun replayActiveVisualAttachment(
            record: VisualAttachmentUploadRecord
        ): VisualReplayDisposition {
            val body = readReplayUploadBody(record)
            if (!body.available || !submissionCoordinator.recordIsStillActive(record)) {
                return VisualReplayDisposition.Continue
            }

            return try {
                // Replay sends without hidden values and requires the record to still be retained.
                // Without that requirement, a record canceled meanwhile would skip the activity
                // check.
                val sent = submissionCoordinator.submitVisualAttachmentRecordLocked(record, body.value, emptyList(), {}, true)
                cleanupAcceptedLocalRecord(sent)
                VisualReplayDisposition.Continue
            } catch (_: VisualAttachmentUploadCanceledException) {
                VisualReplayDisposition.Continue
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                when (throwable.toApiError(errorMapper)) {
                    is ApiError.TemporaryFailure,
                    is ApiError.NetworkFailure -> VisualReplayDisposition.StopForConnectivity
                    else -> VisualReplayDisposition.Continue
                }
            }
        }

        // A record that already has a backend attachment id needs no upload body. A missing or
        // unreadable prepared file marks that one upload record as failed.
        suspend fun readReplayUploadBody(record: VisualAttachmentUploadRecord): ReplayUploadBody {
            if (record.backendAttachmentId != null) {
                return ReplayUploadBody(value = null, available = true)
            }
            return try {
                ReplayUploadBody(value = visualFileReader.uploadBody(record.preparedFilePath), available = true)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                persistUploadRecord(record.copy(
                    state = VisualAttachmentUploadState.Failed,
                    lastFailure = "prepared_file_missing",
                    updatedAtEpochMillis = currentEpochMillis(),
                ))
                // available=false tells replayActiveVisualAttachment to skip the record, because
                // the failure has already been persisted.
                ReplayUploadBody(value = null, available = false)
            }
        }
    }

    /**
     * Submits prepared attachment messages, settles uploads cancelled after the remote
     * attachment was created, and persists active upload records.
     */
    // Serialises visual attachment submissions behind a mutex.
    // Handles failed visual attachment submissions: decides between retry, cleanup and failure
    // and persists the resulting record state.
    private inner class VisualAttachmentSubmissionCoordinator {
        /**
         * The action runs while the mutex is held and must not call the locking submit methods, or
         * it would wait on itself.
         */
        suspend fun <T> withSubmissionLock(action: suspend () -> T): T {
            return submissionMutex.withLock { action() }
        }

        // Submissions are serialised behind one mutex. By default retained records are required
        // when any of the given records is still present in the upload store.
        suspend fun submitVisualAttachmentRecords(
                records: List<VisualAttachmentUploadRecord>,
                stagedHiddenValues: List<StagedHiddenValue>,
                onAccepted: (AcceptedMessageReference) -> Unit,
                requireRetainedRecords: Boolean = records.any { visualUploadStore.get(it.accountId, it.localUploadId) != null },
        ): List<VisualAttachmentUploadRecord> {
            // The requireRetainedRecords default was evaluated from the store before this lock was
            // taken. A record stored or removed while waiting doesn't change it.
            return submissionMutex.withLock {
                submitVisualAttachmentRecordsLocked(records, stagedHiddenValues, onAccepted, requireRetainedRecords)
            }
        }

        /**
         * One mutex per repository instance. Live sends and replay both wait on it.
         */
        private val submissionMutex = Mutex()

        /**
         * The caller must hold the mutex. Each record is uploaded and checkpointed in turn. Then
         * all records are marked MessageSubmitting, and one message is sent with every attachment
         * id under the first record's key and text. Any failure goes to
         * handleBatchSubmissionFailure, which always throws.
         */
        suspend fun submitVisualAttachmentRecordsLocked(
            records: List<VisualAttachmentUploadRecord>,
            stagedHiddenValues: List<StagedHiddenValue>,
            onAccepted: (AcceptedMessageReference) -> Unit,
            requireRetainedRecords: Boolean,
        ): List<VisualAttachmentUploadRecord> {
            // With requireRetainedRecords set, every record must still be active before any upload
            // starts. Otherwise the batch fails as a cancellation and nothing is written.
            requireVisualUploadActive(!requireRetainedRecords || records.all { recordIsStillActive(it) })
            val prepared = mutableListOf<PreparedRemoteAttachment>()
            // Set only after the ownership check passes. A failure after that point is handled as
            // an accepted message, not retried.
            var messageAccepted = false
            // True once any record may already have been handed to the server as a message.
            var mayHaveReachedServer = records.any { it.state == VisualAttachmentUploadState.MessageSubmitting }
            // Set just before the send call. Any later failure leaves acceptance uncertain unless
            // the error is a definitive rejection.
            var submissionStarted = false
            try {
                for (record in records) {
                    val retained = retainedSubmissionRecord(record)
                    // A record canceled since the check above ends the batch as a cancellation,
                    // before its deleted prepared file is read.
                    requireVisualUploadActive(!requireRetainedRecords || recordIsStillActive(retained))
                    mayHaveReachedServer = mayHaveReachedServer ||
                        retained.state == VisualAttachmentUploadState.MessageSubmitting
                    // The file is read only for records with no backend attachment. A read error
                    // aborts the batch and goes through the failure settlement.
                    val body = if (retained.backendAttachmentId == null) {
                        visualFileReader.uploadBody(retained.preparedFilePath)
                    } else {
                        null
                    }
                    val preparedItem = prepareRemoteAttachment(retained, body, retained.cancellationGeneration)
                    prepared += preparedItem
                    mayHaveReachedServer = mayHaveReachedServer ||
                        preparedItem.record.state == VisualAttachmentUploadState.MessageSubmitting
                }
                // The first record's session must be present, and every other record must match
                // it. Otherwise the batch fails with "attachment_batch_session_mismatch" after all
                // the uploads have already run.
                val sessionId = requiredVisualUploadValue(prepared.first().record.sessionId, "missing_session_id")
                require(prepared.all { it.record.sessionId == sessionId }) { "attachment_batch_session_mismatch" }
                // Each record is checkpointed as MessageSubmitting before the send. A rejected
                // generation check stops the batch as a cancellation, although earlier records may
                // already carry the new state.
                prepared.forEachIndexed { index, preparedItem ->
                    val submitting = preparedItem.record.copy(
                        state = VisualAttachmentUploadState.MessageSubmitting,
                        updatedAtEpochMillis = currentEpochMillis(),
                    )
                    requireVisualUploadActive(persistActiveUploadRecord(submitting, submitting.cancellationGeneration))
                    prepared[index] = preparedItem.copy(record = submitting)
                }
                // The first record's text is sent. sendSessionMessageWithAttachments gives all
                // normalized records the same safe text unless that text was blank.
                val messageText = prepared.first().messageText
                submissionStarted = true
                val hiddenValues = stagedHiddenValues.map { it.dto }
                // The notice uses the highest hidden-value count in the batch. For counts 0, 2 and
                // 1 it reports 2.
                val response = sessionApi.sendSessionMessage(
                    SendSessionMessageRequestDto(
                        sessionId = sessionId,
                        text = messageText,
                        secretIngressNotice = SecretAwareInputSafety.ingressNotice(
                            prepared.maxOf { it.record.secretIngressHiddenValueCount },
                            stagedHiddenValues.isNotEmpty(),
                        ),
                        attachmentIds = prepared.map { it.backendAttachmentId },
                        attachments = prepared.map { it.reference },
                        hiddenValues = hiddenValues.takeIf { it.isNotEmpty() },
                    ),
                    prepared.first().record.messageIdempotencyKey,
                )
                // Throws before messageAccepted is set, so a mismatch is handled by the dedicated
                // mismatch branch.
                requireAcceptedMessageOwner(response, sessionId)
                messageAccepted = true
                val accepted = prepared.map { preparedItem ->
                    preparedItem.record.copy(
                        state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                        updatedAtEpochMillis = currentEpochMillis(),
                    )
                }
                // The accepted records are fenced and stored as AcceptedLocalCleanupPending before
                // the message is recorded, so the batch can't be resent.
                rememberAcceptedLocalCleanup(accepted)
                val acceptedMessage = response.message.toDomain()
                session.recordAcceptedMessage(sessionId, acceptedMessage)
                // Shares are stored under the accepted message id and each value's ordinal. A
                // failed put is ignored, because the message is already accepted.
                stagedHiddenValues.forEach { staged ->
                    runCatching {
                        secretShareStore.put(response.message.messageId, staged.dto.ordinal, staged.shareB64)
                    }
                }
                try {
                    onAccepted(acceptedMessage.toAcceptedMessageReference())
                } catch (_: Exception) {
                }
                publishAcceptedLocalCleanupState(accepted)
                return accepted
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A timeout after the send started is not a definitive rejection, so the records
                // stay MessageSubmitting for replay under the same message key.
                val submissionStartedWithoutDefinitiveRejection =
                    submissionStarted && !isDefinitiveMessageRejection(error)
                handleBatchSubmissionFailure(
                    error,
                    records,
                    prepared,
                    messageAccepted,
                    mayHaveReachedServer || submissionStartedWithoutDefinitiveRejection,
                )
            }
        }

        /**
         * Always throws. A checkpoint failure is unwrapped, and its prepared item is appended, so
         * the record that was being checkpointed is settled with the remote ids it just received.
         */
        suspend fun handleBatchSubmissionFailure(
            error: Exception,
            records: List<VisualAttachmentUploadRecord>,
            prepared: List<PreparedRemoteAttachment>,
            messageAccepted: Boolean,
            messageSubmissionMayBeAccepted: Boolean,
        ): Nothing {
            val checkpointFailure = (error as? RemoteAttachmentCheckpointException)
            val exactPrepared = checkpointFailure?.prepared?.let { prepared + it } ?: prepared
            val failure = checkpointFailure?.failure ?: error
            // As for a single record, a cancellation is rethrown without settling anything: the
            // canceled record is settled by its cancel, and the others stay replayable.
            if (failure is VisualAttachmentUploadCanceledException) throw failure
            // An ownership mismatch means the server took the message under another session. Every
            // prepared record is fenced and cleaned up locally; records not yet prepared are left
            // as they are.
            if (failure is AcceptedMessageOwnerMismatchException) {
                val localCleanup = exactPrepared.map { prepared ->
                    prepared.record.copy(
                        state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                        updatedAtEpochMillis = currentEpochMillis(),
                    )
                }
                rememberAcceptedLocalCleanup(localCleanup)
                localCleanup.forEach { cleanupAcceptedLocalRecord(it) }
                throw failure
            }
            // Once the message is accepted, a later failure only fences the prepared records. The
            // fence and its stored copies let a replay finish the local cleanup.
            if (messageAccepted) {
                val localCleanup = exactPrepared.map { prepared ->
                    prepared.record.copy(
                        state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                        updatedAtEpochMillis = currentEpochMillis(),
                    )
                }
                rememberAcceptedLocalCleanup(localCleanup)
            } else {
                // The message wasn't accepted, so every input record is settled into a retry,
                // cleanup or failed state.
                settleFailedVisualAttachmentBatch(
                    error = failure,
                    records = records,
                    prepared = exactPrepared,
                    messageSubmissionMayBeAccepted = messageSubmissionMayBeAccepted,
                )
            }
            throw failure
        }

        /**
         * Every input record is settled, prepared or not, and all of them share one error
         * classification.
         */
        suspend fun settleFailedVisualAttachmentBatch(
            error: Exception,
            records: List<VisualAttachmentUploadRecord>,
            prepared: List<PreparedRemoteAttachment>,
            messageSubmissionMayBeAccepted: Boolean,
        ) {
            val mapped = error.toApiError(errorMapper)
            val retryable = mapped is ApiError.TemporaryFailure || mapped is ApiError.NetworkFailure
            records.forEach { input ->
                settleFailedVisualAttachmentRecord(
                    input = input,
                    prepared = prepared,
                    mapped = mapped,
                    retryable = retryable,
                    messageSubmissionMayBeAccepted = messageSubmissionMayBeAccepted,
                )
            }
        }

        /**
         * A record still in the store but no longer active has been settled elsewhere, for example
         * by its cancel, and is skipped. A record absent from the store still goes to the
         * generation-checked write.
         */
        suspend fun settleFailedVisualAttachmentRecord(
            input: VisualAttachmentUploadRecord,
            prepared: List<PreparedRemoteAttachment>,
            mapped: ApiError,
            retryable: Boolean,
            messageSubmissionMayBeAccepted: Boolean,
        ) {
            val current = visualUploadStore.get(input.accountId, input.localUploadId)
            if (current != null && !recordIsStillActive(input)) return
            // The prepared copy is preferred, because it carries any remote ids created during
            // this batch.
            val preparedRecord = prepared.firstOrNull {
                it.record.accountId == input.accountId && it.record.localUploadId == input.localUploadId
            }?.record
            // noRetry means the message can't have been accepted and the error isn't temporary.
            val noRetry = !messageSubmissionMayBeAccepted && !retryable
            // Remote attachments are only cleaned up when the record will not be retried or submitted.
            val remoteCleanupSucceeded = if (noRetry && preparedRecord != null) {
                cleanupRemoteAttachment(preparedRecord)
            } else {
                true
            }
            val base = preparedRecord ?: input
            // Remote ids are dropped only when no retry follows and cleanup succeeded or wasn't
            // needed. In every other case they are kept so a later step can reuse or delete them.
            val retainRemoteReferences = !(noRetry && remoteCleanupSucceeded)
            // lastFailure is the mapped error's class name, except when cleanup is still pending.
            // Every record in the batch counts one attempt.
            val failed = base.copy(
                visualArtifactId = base.visualArtifactId.takeIf { retainRemoteReferences },
                sessionAttachmentId = base.sessionAttachmentId.takeIf { retainRemoteReferences },
                state = when {
                    // Cases are checked in order. For example, a ValidationRejected error before
                    // the send, on an uploaded attachment whose delete fails, matches the second
                    // case: CleanupPending with "batch_cleanup_pending".
                    messageSubmissionMayBeAccepted -> VisualAttachmentUploadState.MessageSubmitting
                    noRetry && !remoteCleanupSucceeded && base.backendAttachmentId != null -> VisualAttachmentUploadState.CleanupPending
                    retryable -> VisualAttachmentUploadState.RetryWaiting
                    else -> VisualAttachmentUploadState.Failed
                },
                attemptCount = base.attemptCount + 1,
                lastFailure = if (noRetry && !remoteCleanupSucceeded) "batch_cleanup_pending" else mapped::class.simpleName,
                updatedAtEpochMillis = currentEpochMillis(),
            )
            // The write checks the generation, and its result is ignored, so a record canceled
            // meanwhile isn't overwritten.
            persistActiveUploadRecord(failed, base.cancellationGeneration)
        }

        /**
         * The requireRetainedRecord default is computed before the lock. A record that isn't
         * stored yet, such as one from the byte-array path, skips the activity checks entirely.
         */
        suspend fun submitVisualAttachmentRecord(
            record: VisualAttachmentUploadRecord,
            body: VisualArtifactUploadBody?,
            stagedHiddenValues: List<StagedHiddenValue> = emptyList(),
            onAccepted: (AcceptedMessageReference) -> Unit = {},
            requireRetainedRecord: Boolean = visualUploadStore.get(record.accountId, record.localUploadId) != null,
        ): VisualAttachmentUploadRecord = submissionMutex.withLock {
            submitVisualAttachmentRecordLocked(
                record = record,
                body = body,
                stagedHiddenValues = stagedHiddenValues,
                onAccepted = onAccepted,
                requireRetainedRecord = requireRetainedRecord,
            )
        }

        /**
         * The caller must hold the mutex. The record is prepared (uploaded and checkpointed) and
         * then sent. Failures from those steps are settled by
         * handleVisualAttachmentSubmissionFailure. Anything escaping before that, notably
         * coroutine cancellation, reaches the outer catch with releaseOnFailure still true.
         */
        suspend fun submitVisualAttachmentRecordLocked(
            record: VisualAttachmentUploadRecord,
            body: VisualArtifactUploadBody?,
            stagedHiddenValues: List<StagedHiddenValue>,
            onAccepted: (AcceptedMessageReference) -> Unit,
            requireRetainedRecord: Boolean,
        ): VisualAttachmentUploadRecord {
            requireVisualUploadActive(!requireRetainedRecord || recordIsStillActive(record))
            var current = record
            val expectedCancellationGeneration = record.cancellationGeneration
            // Cleared once the outcome has been handled, so interrupted submissions are released only once.
            var releaseOnFailure = true
            // Starts uncertain only if an earlier attempt already left the record
            // MessageSubmitting.
            var messageMayHaveReachedServer = record.state == VisualAttachmentUploadState.MessageSubmitting
            try {
                try {
                    val preparedAttachment = prepareRemoteAttachment(
                        record = current,
                        body = body,
                        expectedCancellationGeneration = expectedCancellationGeneration,
                    )
                    current = preparedAttachment.record
                    messageMayHaveReachedServer = current.state == VisualAttachmentUploadState.MessageSubmitting
                    current = submitPreparedAttachmentMessage(
                        prepared = preparedAttachment,
                        stagedHiddenValues = stagedHiddenValues,
                        expectedCancellationGeneration = expectedCancellationGeneration,
                        onAccepted = onAccepted,
                    )
                    releaseOnFailure = false
                    return current
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Cleared before the failure handler runs, so the handler's own rethrow
                    // doesn't also trigger the release.
                    releaseOnFailure = false
                    val checkpointFailure = error as? RemoteAttachmentCheckpointException
                    // After a checkpoint failure, the prepared record is used, so the newly
                    // created remote ids reach the failure handling.
                    current = checkpointFailure?.prepared?.record ?: current
                    handleVisualAttachmentSubmissionFailure(
                        current = current,
                        expectedCancellationGeneration = expectedCancellationGeneration,
                        error = checkpointFailure?.failure ?: error,
                        messageWasAlreadyUncertain = messageMayHaveReachedServer,
                    )
                }
            } catch (error: Throwable) {
                if (releaseOnFailure) {
                    // NonCancellable lets the release persist even though the coroutine is already
                    // being canceled.
                    withContext(NonCancellable) {
                        releaseInterruptedSubmission(current, expectedCancellationGeneration)
                    }
                }
                throw error
            }
        }

        // An interrupted submission leaves its record replayable: a message that may already have
        // reached the server stays MessageSubmitting, anything else waits for a retry. A record
        // canceled meanwhile (another generation) is left alone by persistActiveUploadRecord.
        private suspend fun releaseInterruptedSubmission(
            record: VisualAttachmentUploadRecord,
            expectedCancellationGeneration: Long,
        ) {
            // A MessageSubmitting record is left as it is, so it stays flagged as possibly sent.
            if (record.state == VisualAttachmentUploadState.MessageSubmitting) return
            // Errors are swallowed, because the caller rethrows the original error right after
            // this.
            try {
                persistActiveUploadRecord(
                    record.copy(
                        state = VisualAttachmentUploadState.RetryWaiting,
                        updatedAtEpochMillis = currentEpochMillis(),
                    ),
                    expectedCancellationGeneration,
                )
            } catch (_: Exception) {
            }
        }

        // Prefers the stored record while it still belongs to the same submitting generation.
        fun retainedSubmissionRecord(record: VisualAttachmentUploadRecord): VisualAttachmentUploadRecord =
            visualUploadStore.get(record.accountId, record.localUploadId)
                ?.takeIf {
                    // Example: with the stored record MessageSubmitting in generation 3 and the
                    // passed record in generation 3, the stored one is returned. With the stored
                    // record in generation 4, the passed record is used.
                    it.cancellationGeneration == record.cancellationGeneration &&
                        it.state == VisualAttachmentUploadState.MessageSubmitting
                }
                ?: record

        /**
         * Always throws. A cancellation is rethrown untouched. An ownership mismatch is fenced and
         * cleaned up locally like an accepted message. Every other error goes through
         * applyVisualAttachmentFailure.
         */
        suspend fun handleVisualAttachmentSubmissionFailure(
            current: VisualAttachmentUploadRecord,
            expectedCancellationGeneration: Long,
            error: Exception,
            messageWasAlreadyUncertain: Boolean,
        ): Nothing {
            if (error is VisualAttachmentUploadCanceledException) {
                throw error
            }
            if (error is AcceptedMessageOwnerMismatchException) {
                val cleanupRecord = current.copy(
                    state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                    updatedAtEpochMillis = currentEpochMillis(),
                )
                rememberAcceptedLocalCleanup(listOf(cleanupRecord))
                cleanupAcceptedLocalRecord(cleanupRecord)
                throw error
            }
            applyVisualAttachmentFailure(current, expectedCancellationGeneration, error, messageWasAlreadyUncertain)
        }

        private suspend fun applyVisualAttachmentFailure(
            record: VisualAttachmentUploadRecord,
            expectedCancellationGeneration: Long,
            error: Exception,
            messageWasAlreadyUncertain: Boolean,
        ): Nothing {
            val current = retainedSubmissionRecord(record)
            // If the record was canceled or superseded meanwhile, a cancellation exception
            // replaces the original error and nothing is written.
            requireVisualUploadActive(recordIsStillActive(current))
            val apiError = error.toApiError(errorMapper)
            val temporary = apiError is ApiError.TemporaryFailure || apiError is ApiError.NetworkFailure
            // Uncertain only when the record is MessageSubmitting and either it was already
            // uncertain before this attempt or the error isn't a definitive rejection.
            val messageCouldHaveBeenAccepted =
                hasUncertainMessageAcceptance(current, messageWasAlreadyUncertain, error)
            val nextAttempt = current.attemptCount + 1
            // An uploaded attachment is retried without limit, because only the message remains.
            // Otherwise the next attempt must stay under the limit. Were the limit 3, a record at
            // attemptCount 2 gets nextAttempt 3, and a network failure isn't retried.
            val retryable = temporary &&
                (
                    current.backendAttachmentId != null ||
                        nextAttempt < VISUAL_ATTACHMENT_UPLOAD_MAX_ATTEMPTS
                    )
            val retryScheduled = messageCouldHaveBeenAccepted || retryable
            // Only a definitive failure of an already uploaded attachment triggers a remote cleanup.
            val cleanupResolved = if (
                !messageCouldHaveBeenAccepted &&
                !temporary &&
                current.backendAttachmentId != null
            ) {
                cleanupRemoteAttachment(current)
            } else {
                true
            }
            // Cases are checked in order. An uncertain message stays MessageSubmitting. A
            // scheduled retry waits. A failed remote delete becomes CleanupPending. Anything else
            // is Failed.
            val nextState = when {
                messageCouldHaveBeenAccepted -> VisualAttachmentUploadState.MessageSubmitting
                retryScheduled -> VisualAttachmentUploadState.RetryWaiting
                !cleanupResolved -> VisualAttachmentUploadState.CleanupPending
                else -> VisualAttachmentUploadState.Failed
            }
            // A temporary error without a retry means the limit was reached. Otherwise the error's
            // class name is used, with a kind-specific fallback when simpleName is null.
            val failureCode = if (temporary && !retryScheduled) {
                current.retryLimitReason()
            } else {
                apiError::class.simpleName
                    ?: if (current.isVisualAttachment) "visual_upload_failed" else "attachment_upload_failed"
            }
            val failed = current.copy(
                state = nextState,
                attemptCount = nextAttempt,
                lastFailure = failureCode,
                updatedAtEpochMillis = currentEpochMillis(),
            )
            // A write rejected by the generation check turns into a cancellation instead of the
            // original error.
            requireVisualUploadActive(persistActiveUploadRecord(failed, expectedCancellationGeneration))
            // The file is kept while a retry or remote cleanup is pending, and deleted only once
            // the record is terminal.
            if (!retryScheduled && cleanupResolved) {
                visualFileReader.deletePreparedFile(failed.preparedFilePath)
            }
            throw error
        }

        private fun hasUncertainMessageAcceptance(
            record: VisualAttachmentUploadRecord,
            messageWasAlreadyUncertain: Boolean,
            error: Exception,
        ): Boolean {
            return record.state == VisualAttachmentUploadState.MessageSubmitting && (
                messageWasAlreadyUncertain ||
                    !isDefinitiveMessageRejection(error)
                )
        }

        /**
         * These errors mean the server refused the message, so it can't have been accepted. Any
         * other error, including temporary and network failures, leaves acceptance uncertain.
         */
        private fun isDefinitiveMessageRejection(error: Exception): Boolean =
            error is ApiError.AuthRequired ||
                error is ApiError.UpgradeRequired ||
                error is ApiError.ValidationRejected ||
                error is ApiError.ServerRejected ||
                error is ApiError.LimitReached ||
                error is ApiError.NotFound

        /**
         * The retained record is checkpointed, then the session and text are resolved and the
         * record is checkpointed as Uploading (or kept MessageSubmitting). Then the upload runs
         * and the result is checkpointed with its remote ids. A rejected checkpoint throws a
         * cancellation, and the last one first deletes anything this call created.
         */
        suspend fun prepareRemoteAttachment(
            record: VisualAttachmentUploadRecord,
            body: VisualArtifactUploadBody?,
            expectedCancellationGeneration: Long,
        ): PreparedRemoteAttachment=
                retainedSubmissionRecord(record).let { retained ->
                    requireVisualUploadActive(persistActiveUploadRecord(retained, expectedCancellationGeneration))
                    val targetSessionId =
                            requiredVisualUploadValue(retained.sessionId, "missing_session_id")
                    requireVisualUploadActive(recordIsStillActive(retained))
                    // Blank or missing stored text falls back to the kind's default sentence.
                    val messageText = retained.messageText.takeUnless(String?::isNullOrBlank) ?: retained.defaultMessageText()
                    val submissionState =
                            if (retained.state == VisualAttachmentUploadState.MessageSubmitting) {
                                retained.state
                            } else {
                                VisualAttachmentUploadState.Uploading
                            }
                    val submitted = retained.copy(
                        messageText = messageText,
                        state = submissionState,
                        lastFailure = null,
                        updatedAtEpochMillis = currentEpochMillis(),
                        sessionId = targetSessionId,
                    )
                    requireVisualUploadActive(persistActiveUploadRecord(submitted, expectedCancellationGeneration))
                    val upload = uploadRemoteAttachment(submitted, body)
                    val reference = upload.reference ?: submitted.remoteAttachmentReference
                    val stored = submitted.copy(
                        state = if (submissionState == VisualAttachmentUploadState.MessageSubmitting) {
                            retained.state
                        } else {
                            VisualAttachmentUploadState.MessagePending
                        },
                        updatedAtEpochMillis = currentEpochMillis(),
                        visualArtifactId = upload.visualArtifactId ?: submitted.visualArtifactId,
                        remoteAttachmentReference = reference,
                        sessionAttachmentId = upload.sessionAttachmentId ?: submitted.sessionAttachmentId,
                    )
                    // Built before the final checkpoint, so a failing checkpoint can carry the
                    // remote ids out through RemoteAttachmentCheckpointException. A missing
                    // backend id or reference throws IllegalStateException with the given code.
                    val prepared = PreparedRemoteAttachment(
                        record = stored,
                        messageText = messageText,
                        backendAttachmentId = requiredVisualUploadValue(stored.backendAttachmentId, "missing_attachment_id"),
                        reference = requiredVisualUploadValue(stored.remoteAttachmentReference, "missing_attachment_reference"),
                    )
                    val checkpointPersisted = try {
                        persistActiveUploadRecord(stored, expectedCancellationGeneration)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        throw RemoteAttachmentCheckpointException(prepared, error)
                    }
                    // The upload was canceled meanwhile; clean up an attachment this call created remotely.
                    if (!checkpointPersisted) {
                        if (upload.created) {
                            settleCanceledUploadAfterRemoteCreation(stored)
                        }
                        // Always throws here, so a superseded upload never reaches the message
                        // send.
                        requireVisualUploadActive(false)
                    }
                    prepared
            }

        /**
         * An existing backend attachment is reused without uploading, but its stored reference
         * must be present. Otherwise visual attachments go to the artifact API and other
         * attachments to the session attachment API, and a missing body throws
         * "prepared_file_missing".
         */
        suspend fun uploadRemoteAttachment(
            record: VisualAttachmentUploadRecord,
            body: VisualArtifactUploadBody?,
        ): RemoteAttachmentUpload {
            if (record.backendAttachmentId != null) {
                return RemoteAttachmentUpload(
                    reference = requiredVisualUploadValue(record.remoteAttachmentReference, "missing_attachment_reference"),
                )
            }
            val sessionId = requiredVisualUploadValue(record.sessionId, "missing_session_id")
            return if (record.isVisualAttachment) {
                val artifact = visualApi.uploadVisualArtifact(
                    sessionId = sessionId,
                    request = record.toUploadRequest(sessionId),
                    body = requiredVisualUploadValue(body, "prepared_file_missing"),
                ).artifact
                // The artifact must belong to the requested session, or
                // AttachmentUploadOwnerMismatchException is thrown before any id is returned.
                if (artifact.sessionId != sessionId) {
                    throw AttachmentUploadOwnerMismatchException()
                }
                RemoteAttachmentUpload(
                    reference = artifact.toTaskAttachmentRef(),
                    visualArtifactId = artifact.visualArtifactId,
                )
            } else {
                val attachment = sessionAttachmentApi.uploadSessionAttachment(
                    sessionId = sessionId,
                    request = record.toSessionAttachmentUploadRequest(sessionId),
                    body = requiredVisualUploadValue(body, "prepared_file_missing"),
                ).attachment
                if (attachment.sessionId != sessionId) {
                    throw AttachmentUploadOwnerMismatchException()
                }
                RemoteAttachmentUpload(
                    reference = attachment.toTaskAttachmentRef(),
                    sessionAttachmentId = attachment.sessionAttachmentId,
                )
            }
        }

        /**
         * The MessageSubmitting checkpoint comes before the send. An interruption after the
         * request therefore leaves the record flagged as possibly accepted, and replay resends it
         * under the same message idempotency key.
         */
        suspend fun submitPreparedAttachmentMessage(
            prepared: PreparedRemoteAttachment,
            stagedHiddenValues: List<StagedHiddenValue>,
            expectedCancellationGeneration: Long,
            onAccepted: (AcceptedMessageReference) -> Unit,
        ): VisualAttachmentUploadRecord {
            var current = prepared.record.copy(
                state = VisualAttachmentUploadState.MessageSubmitting,
                updatedAtEpochMillis = currentEpochMillis(),
            )
            requireVisualUploadActive(persistActiveUploadRecord(current, expectedCancellationGeneration))
            val sessionId = requiredVisualUploadValue(current.sessionId, "missing_session_id")
            val response = sessionApi.sendSessionMessage(
                SendSessionMessageRequestDto(
                    sessionId = sessionId,
                    text = prepared.messageText,
                    secretIngressNotice = SecretAwareInputSafety.ingressNotice(
                        current.secretIngressHiddenValueCount,
                        stagedHiddenValues.isNotEmpty(),
                    ),
                    attachmentIds = listOf(prepared.backendAttachmentId),
                    attachments = listOf(prepared.reference),
                    hiddenValues = stagedHiddenValues.map { it.dto }.takeIf { it.isNotEmpty() },
                ),
                current.messageIdempotencyKey,
            )
            requireAcceptedMessageOwner(response, sessionId)
            current = current.copy(
                state = VisualAttachmentUploadState.AcceptedLocalCleanupPending,
                updatedAtEpochMillis = currentEpochMillis(),
            )
            // Fenced before the message is recorded and the listeners run, so a failure in those
            // steps can't lead to a resend.
            rememberAcceptedLocalCleanup(listOf(current))
            val acceptedMessage = response.message.toDomain()
            session.recordAcceptedMessage(sessionId, acceptedMessage)
            stagedHiddenValues.forEach { staged ->
                // Storing a share is best effort; a failure must not fail the accepted message.
                runCatching {
                    secretShareStore.put(response.message.messageId, staged.dto.ordinal, staged.shareB64)
                }
            }
            try {
                onAccepted(acceptedMessage.toAcceptedMessageReference())
            } catch (_: Exception) {
                // A failing listener does not undo the accepted submission.
            }
            publishAcceptedLocalCleanupState(listOf(current))
            return current
        }

        /**
         * The stored cancellation record is used when present, keeping its generation. Otherwise a
         * canceled copy is built one generation higher. The remote ids and session from the
         * just-uploaded record are copied onto it, so the delete can address them.
         */
        suspend fun settleCanceledUploadAfterRemoteCreation(record: VisualAttachmentUploadRecord) {
            val cancellation = visualUploadStore.get(record.accountId, record.localUploadId)
            val cleanupRecord = (
                cancellation ?: record.copy(
                    cancellationGeneration = record.cancellationGeneration + 1L,
                    cancellationRequested = true,
                )
                ).copy(
                sessionId = record.sessionId,
                visualArtifactId = record.visualArtifactId,
                state = VisualAttachmentUploadState.CancelRequested,
                updatedAtEpochMillis = currentEpochMillis(),
                sessionAttachmentId = record.sessionAttachmentId,
                cancellationRequested = true,
            )
            // Written before the remote delete. A failed or interrupted delete then leaves a
            // CancelRequested record with its ids for replay.
            persistUploadRecord(cleanupRecord)
            val cleaned = cleanupRemoteAttachment(cleanupRecord)
            val terminal = cleanupRecord.copy(
                state = if (cleaned) VisualAttachmentUploadState.Canceled else VisualAttachmentUploadState.CleanupPending,
                lastFailure = if (cleaned) null else "canceled_remote_cleanup_pending",
                updatedAtEpochMillis = currentEpochMillis(),
            )
            persistUploadRecord(terminal)
            if (cleaned) {
                visualFileReader.deletePreparedFile(terminal.preparedFilePath)
            }
        }

        /**
         * The store's upsertActive decides, using the expected generation, whether the write
         * applies. The listener hears only about writes that landed, and callers treat false as a
         * cancellation.
         */
        suspend fun persistActiveUploadRecord(
            record: VisualAttachmentUploadRecord,
            expectedCancellationGeneration: Long,
        ): Boolean {
            val persisted = visualUploadStore.upsertActive(record, expectedCancellationGeneration)
            if (persisted) {
                onVisualAttachmentStateChanged(record)
            }
            return persisted
        }

        /**
         * A record is inactive if it is missing from the store, fenced as accepted, in another
         * generation, or stored as CancelRequested, Canceled, Failed or
         * AcceptedLocalCleanupPending. For example, stored generation 2 against record generation
         * 1 is inactive.
         */
        fun recordIsStillActive(record: VisualAttachmentUploadRecord): Boolean {
            val stored = visualUploadStore.get(record.accountId, record.localUploadId) ?: return false
            if (matchesAcceptedLocalCleanupFence(record, stored)) {
                return false
            }
            return stored.cancellationGeneration == record.cancellationGeneration &&
                stored.state != VisualAttachmentUploadState.CancelRequested &&
                stored.state != VisualAttachmentUploadState.Canceled &&
                stored.state != VisualAttachmentUploadState.Failed &&
                stored.state != VisualAttachmentUploadState.AcceptedLocalCleanupPending
        }

        // True when the stored record is the same accepted submission that is fenced for local cleanup.
        private fun matchesAcceptedLocalCleanupFence(
            record: VisualAttachmentUploadRecord,
            stored: VisualAttachmentUploadRecord,
        ): Boolean {
            val accepted = acceptedLocalCleanupFence[record.localUploadId] ?: return false
            // The account, generation and message key must all match. A later submission under the
            // same local id but a different message key is therefore not blocked by a stale fence
            // entry.
            return accepted.accountId == stored.accountId &&
                accepted.cancellationGeneration == stored.cancellationGeneration &&
                accepted.messageIdempotencyKey == stored.messageIdempotencyKey
        }

        suspend fun cleanupRemoteAttachment(record: VisualAttachmentUploadRecord): Boolean {
            // Without a session id nothing remote can be addressed; cleanup succeeds only when no
            // remote id was recorded.
            val sessionId = record.sessionId
                ?: return record.visualArtifactId == null && record.sessionAttachmentId == null
            return try {
                if (record.isVisualAttachment) {
                    // With no artifact id recorded there is nothing remote to delete, so cleanup
                    // counts as done.
                    val artifactId = record.visualArtifactId ?: return true
                    val response = visualApi.deleteVisualArtifact(
                        sessionId,
                        artifactId,
                    )
                    // Success requires the echoed id to match and the status to be exactly
                    // "deleted". Any other reply or exception returns false, and the record stays
                    // in a cleanup state.
                    response.artifactId == artifactId && response.deletionStatus == "deleted"
                } else {
                    val attachmentId = record.sessionAttachmentId ?: return true
                    val response = sessionAttachmentApi.deleteSessionAttachment(
                        sessionId,
                        attachmentId,
                    )
                    response.attachmentId == attachmentId && response.deletionStatus == "deleted"
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
        }
    }
}
