/*
 * For each session snapshot, this finds pending secret-share-release interactions and answers them
 * with the matching share held in SecretShareStore. Each answer carries a fresh idempotency key.
 * An in-memory set records which interactions have been tried, so each one is answered at most
 * once per coordinator instance. If no share is stored for an interaction, it is skipped without
 * being marked, so a later snapshot can answer it once the share arrives.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException

import space.pritezo.app.api.RespondToCheckInRequestDto
import space.pritezo.app.api.SessionApi
import space.pritezo.app.api.TaskClientContextDto
import space.pritezo.app.api.dto.SecretShareReleaseAnswerDto

class SecretShareReleaseAutoAnswerCoordinator(
    private val api: SessionApi,
    private val shareStore: SecretShareStore,
    private val idempotencyKeys: ClientIdempotencyKeyProvider,
) {
    /**
     * Keys combine the session id and the interaction id, so the same interaction id in another
     * session is tracked separately. The set only grows for the life of the instance.
     */
    private val attemptedInteractions: MutableSet<SessionInteractionIdentity> = linkedSetOf()

    suspend fun autoAnswer(snapshot: SessionSnapshot) {
        val sessionId = snapshot.session.sessionId
        snapshot.pendingInteractions.items
            .filterIsInstance<PendingInteractionModel.SecretShareRelease>()
            .filterNot { attemptedInteractions.contains(SessionInteractionIdentity(sessionId, it.interactionId)) }
            .forEach { interaction ->
                val shareB64 = shareStore.take(interaction.messageId, interaction.ordinal) ?: return@forEach
                // The interaction is marked only after a share is found. Because take already
                // removed that share from the store, a failed send could not be repeated with it
                // anyway.
                attemptedInteractions += SessionInteractionIdentity(sessionId, interaction.interactionId)
                // The same key is sent in both the request body's client context and the
                // idempotency parameter.
                val key = idempotencyKeys.nextCheckInKey()
                try {
                    api.respondToSessionCheckIn(
                        sessionId,
                        interaction.interactionId,
                        RespondToCheckInRequestDto(
                            checkInId = interaction.interactionId,
                            clientContext = TaskClientContextDto(idempotencyKey = key),
                            secretShareRelease = SecretShareReleaseAnswerDto(
                                refId = interaction.refId,
                                clientShareB64 = shareB64,
                            ),
                        ),
                        idempotencyKey = key,
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so coroutine cancellation propagates instead of
                    // being swallowed by the generic catch below.
                    throw e
                } catch (e: Exception) {
                    // A failed answer is not retried; the interaction stays marked as attempted.
                }
            }
    }
}
