/*
 * Holds unsent task drafts in a StateFlow list, keyed by account id plus idempotency key; saving a
 * draft with an existing key pair replaces the old one and moves it to the end.
 */
package space.pritezo.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class InMemoryTaskDraftStore : TaskDraftStore {
    private val drafts = MutableStateFlow<List<TaskDraft>>(emptyList())

    override fun saveDraft(draft: TaskDraft) {
        drafts.update { current ->
            current
                .filterNot { candidate ->
                    candidate.accountId == draft.accountId &&
                        candidate.idempotencyKey == draft.idempotencyKey
                }
                .plus(draft)
        }
    }

    /**
     * Returns a snapshot list in save order.
     */
    override fun unsentDrafts(): List<TaskDraft> = drafts.value

    override fun removeDraft(accountId: String, idempotencyKey: String) {
        drafts.update { current ->
            current.filterNot { it.accountId == accountId && it.idempotencyKey == idempotencyKey }
        }
    }
}
