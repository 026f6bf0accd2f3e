package space.pritezo.app.ui.model

/**
 * Produces the "Files saved" list for the current conversation: every file that
 * Buddy saved in its replies, in conversation order. Items without both an
 * action id and a file id are skipped, and duplicates (same action id and file
 * id) are removed, keeping the first occurrence.
 */
fun conversationSavedFiles(entries: List<ChatEntry>): List<SavedItem> =
    entries
        .filterIsInstance<ChatEntry.FromBuddy>()
        .flatMap(ChatEntry.FromBuddy::savedFiles)
        .filter { file -> !file.actionId.isNullOrBlank() && !file.fileId.isNullOrBlank() }
        .distinctBy { file -> file.actionId to file.fileId }
