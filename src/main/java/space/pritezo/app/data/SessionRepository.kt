/*
 * Builds the session repository by packing its collaborators into one
 * SessionRepositoryDependencies value, which the inherited capability chain reads from. The
 * primary constructor is private, so callers go through the internal one below.
 */
package space.pritezo.app.data

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.SessionApi

/** Sessions owner for selected-session canonical state, live presentation, and safe local retry queues. */
class SessionRepository private constructor(
    dependencies: SessionRepositoryDependencies,
) : SessionCatalogContextCapability(dependencies) {
    /**
     * By default, secret sharing gets a fresh store and the unavailable cryptography object, and
     * frame scheduling runs each callback at once on the calling thread. Session reads run on
     * Dispatchers.Default. The clock reports system time in epoch milliseconds. Callers can pass
     * their own scheduler, dispatcher or clock to control timing.
     */
    internal constructor(
        api: SessionApi,
        draftStore: TaskDraftStore,
        retryQueue: SafeRetryQueue,
        idempotencyKeys: ClientIdempotencyKeyProvider,
        errorMapper: ApiErrorMapper,
        onSafeRetryQueued: (SafeRetryItem) -> Unit,
        secretShareStore: SecretShareStore = SecretShareStore(),
        secretCustodyClientCryptography: SecretCustodyClientCryptography = UnavailableSecretCustodyClientCryptography,
        scheduleLivePresentationFrame: (() -> Unit) -> Unit = { callback -> callback() },
        sessionReadDispatcher: CoroutineDispatcher = Dispatchers.Default,
        nowEpochMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    ) : this(
        SessionRepositoryDependencies(
            api = api,
            draftStore = draftStore,
            retryQueue = retryQueue,
            idempotencyKeys = idempotencyKeys,
            errorMapper = errorMapper,
            onSafeRetryQueued = onSafeRetryQueued,
            secretShareStore = secretShareStore,
            secretCustodyClientCryptography = secretCustodyClientCryptography,
            scheduleLivePresentationFrame = scheduleLivePresentationFrame,
            sessionReadDispatcher = sessionReadDispatcher,
            nowEpochMillis = nowEpochMillis,
        ),
    )
}
