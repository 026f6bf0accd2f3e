package space.pritezo.app.data

import kotlinx.coroutines.CoroutineDispatcher
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.SessionApi

/**
 * Bundles the `SessionRepository` collaborators that are either injectable ports or
 * deliberate edge seams.
 */
@Suppress("LongParameterList")
public data class SessionRepositoryDependencies(
    val api: SessionApi,
    val draftStore: TaskDraftStore,
    val retryQueue: SafeRetryQueue,
    val idempotencyKeys: ClientIdempotencyKeyProvider,
    val errorMapper: ApiErrorMapper,
    val onSafeRetryQueued: (SafeRetryItem) -> Unit,
    val secretShareStore: SecretShareStore,
    val secretCustodyClientCryptography: SecretCustodyClientCryptography,
    val scheduleLivePresentationFrame: (() -> Unit) -> Unit,
    val sessionReadDispatcher: CoroutineDispatcher,
    val nowEpochMillis: () -> Long,
)
