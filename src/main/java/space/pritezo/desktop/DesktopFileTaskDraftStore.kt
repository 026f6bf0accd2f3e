/*
 * Keeps unsent task drafts as a list in one file, one per account and idempotency key. Each method
 * locks the instance, and the text is filtered on both save and read. Saving replaces any draft
 * with the same key pair and moves it to the end; removing drops only an exact key-pair match.
 */
package space.pritezo.desktop

import java.nio.file.Path
import space.pritezo.app.data.SecretAwareInputSafety
import space.pritezo.app.data.TaskDraft
import space.pritezo.app.data.TaskDraftStore

internal class DesktopFileTaskDraftStore(private val file: Path) : TaskDraftStore {
    override fun saveDraft(draft: TaskDraft) {
        synchronized(this) {
            val safeDraft = draft.copy(userText = SecretAwareInputSafety.project(draft.userText))
            val current = unsentDrafts()
            val updated = current.filterNot {
                it.accountId == safeDraft.accountId && it.idempotencyKey == safeDraft.idempotencyKey
            } + safeDraft
            writeSafeListIfChanged(file, TaskDraft.serializer(), current, updated)
        }
    }

    override fun unsentDrafts(): List<TaskDraft> = synchronized(this) {
        readSafeList(file, TaskDraft.serializer()).map {
            it.copy(userText = SecretAwareInputSafety.project(it.userText))
        }
    }

    override fun removeDraft(accountId: String, idempotencyKey: String) {
        synchronized(this) {
            val current = unsentDrafts()
            val updated = current.filterNot { it.accountId == accountId && it.idempotencyKey == idempotencyKey }
            writeSafeListIfChanged(file, TaskDraft.serializer(), current, updated)
        }
    }
}
