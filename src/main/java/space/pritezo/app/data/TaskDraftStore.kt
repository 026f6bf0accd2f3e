/*
 * Saves drafts, lists the unsent ones, and removes one by account and idempotency key.
 */
package space.pritezo.app.data

interface TaskDraftStore {
    fun saveDraft(draft: TaskDraft)

    fun unsentDrafts(): List<TaskDraft>

    fun removeDraft(
        accountId: String,
        idempotencyKey: String,
    )
}
