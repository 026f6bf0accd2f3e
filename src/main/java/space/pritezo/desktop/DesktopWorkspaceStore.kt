/*
 * Keeps one account's workspace record in memory and stores it as a Windows-protected,
 * Base64-encoded JSON file named by the SHA-256 of the account id. Edits go through update under a
 * monitor lock and signal a conflated channel, which the autosave loop turns into flush calls.
 * diskMutex puts all disk access in order, and transitionMutex keeps load and prepareForExit
 * apart. A lifecycle state decides which calls may change or write the record, while readiness and
 * notice publish state and user-facing messages. Shutdown runs through prepareForExit and then
 * close or dispose, which cancel the coroutine scope.
 */
package space.pritezo.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * write sets this on any failure and only a later successful write clears it, so that check
 * depends on this exact constant.
 */
private const val SAVE_FAILED_NOTICE =
    "Your draft and place are available here, but couldn't be saved on this device."

/**
 * Quiet period after a change signal before the autosave flushes; edits made within this window
 * share the same write.
 */
private const val WRITE_COALESCE_MILLIS = 250L

internal class DesktopWorkspaceStore(
    private val root: Path,
    private val ioDispatcher: CoroutineDispatcher,
    private val protect: (ByteArray) -> ByteArray = Crypt32Util::cryptProtectData,
    private val unprotect: (ByteArray) -> ByteArray = Crypt32Util::cryptUnprotectData,
) {
    /**
     * encodeDefaults keeps fields equal to their defaults, such as a null selectedSessionId, in
     * the stored JSON.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * Guards record, boundAccountId, lifecycle and clearing; it is never held across a suspension,
     * so disk work uses the mutexes instead.
     */
    private val lock = Any()
    /**
     * Puts every workspace file operation in order: account switches, flushes, exit saves and
     * deletion.
     */
    private val diskMutex = Mutex()
    /**
     * Stops an account switch in load and an exit save in prepareForExit from running at the same
     * time.
     */
    private val transitionMutex = Mutex()
    /**
     * With SupervisorJob, a failure in one launched coroutine does not cancel the others;
     * cancelling this scope ends the autosave loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * Conflated, so any number of edits between flushes leave at most one pending signal.
     */
    private val changes = Channel<Unit>(Channel.CONFLATED)
    private var record: DesktopWorkspaceRecord? = null
    /**
     * The account last requested; it can differ from record.accountId while a switch is loading,
     * or after clear keeps another account's record.
     */
    private var boundAccountId: String? = null
    private var lifecycle = WorkspaceLifecycle.Open
    /**
     * Set by clear so that close can wait for an in-flight deletion before saving.
     */
    private var clearing: CompletableDeferred<Unit>? = null
    private val mutableReadiness = MutableStateFlow<DesktopWorkspaceReadiness>(DesktopWorkspaceReadiness.Unbound)
    val readiness: StateFlow<DesktopWorkspaceReadiness> = mutableReadiness.asStateFlow()
    private val mutableNotice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = mutableNotice.asStateFlow()

    init {
        // Debounced autosave: waits briefly and drains queued change signals before a single flush.
        scope.launch {
            // receiveCatching fails only after the channel is closed; cancelling scope ends the
            // loop through receive or delay instead.
            while (changes.receiveCatching().isSuccess) {
                delay(WRITE_COALESCE_MILLIS)
                // Drops a signal that arrived during the delay, since the coming flush already
                // writes those edits.
                while (changes.tryReceive().isSuccess) Unit
                // The result is ignored; a failed write shows up in notice and is retried only by
                // a later edit's signal or an explicit flush.
                flush()
            }
        }
    }

    fun isClosed(): Boolean = synchronized(lock) { lifecycle == WorkspaceLifecycle.Closed }

    /**
     * Returns the session id to reselect, or null when none is selected, the store is not Open,
     * the switch failed, or clear or an exit save overtook the load.
     */
    suspend fun load(accountId: String): String? =
        transitionMutex.withLock {
            restoreOrSwitchAccount(accountId)
        }

    private suspend fun restoreOrSwitchAccount(accountId: String): String? {
        require(accountId.isNotBlank())
        // Fast path: when the requested account's record is already in memory, it is rebound
        // without touching disk.
        synchronized(lock) {
            if (lifecycle != WorkspaceLifecycle.Open) return null
            val current = record
            if (current != null && current.accountId == accountId) {
                boundAccountId = accountId
                mutableReadiness.value = DesktopWorkspaceReadiness.Ready(accountId)
                return current.selectedSessionId
            }
            boundAccountId = accountId
            // Loading makes update ignore edits until the new record is installed, while the old
            // record stays in place so it can be saved first.
            lifecycle = WorkspaceLifecycle.Loading
            mutableReadiness.value = DesktopWorkspaceReadiness.Loading(accountId)
            mutableNotice.value = null
        }
        try {
            return withContext(ioDispatcher) {
                diskMutex.withLock {
                    val previous = synchronized(lock) { record }
                    // Before switching, the previous account's record is written; if that fails,
                    // the switch ends as SwitchFailed and the old record stays loaded, so its
                    // edits remain in memory.
                    if (previous != null && previous.accountId != accountId && !write(previous)) {
                        synchronized(lock) {
                            if (lifecycle == WorkspaceLifecycle.Loading) {
                                lifecycle = WorkspaceLifecycle.Open
                                mutableReadiness.value = DesktopWorkspaceReadiness.SwitchFailed(accountId)
                            }
                        }
                        return@withLock null
                    }
                    val loaded = read(accountId)
                    synchronized(lock) {
                        // If clear or prepareForExit changed the lifecycle during the read, the
                        // loaded record is dropped and null is returned.
                        if (lifecycle != WorkspaceLifecycle.Loading) return@withLock null
                        record = loaded
                        lifecycle = WorkspaceLifecycle.Open
                        mutableReadiness.value = DesktopWorkspaceReadiness.Ready(accountId)
                        loaded.selectedSessionId
                    }
                }
            }
        } finally {
            synchronized(lock) {
                // Reached when the load ended still in Loading, as on cancellation; the store
                // reopens as Unbound so later loads and edits are not blocked.
                if (lifecycle == WorkspaceLifecycle.Loading && boundAccountId == accountId) {
                    lifecycle = WorkspaceLifecycle.Open
                    mutableReadiness.value = DesktopWorkspaceReadiness.Unbound
                }
            }
        }
    }

    /**
     * Any failure here, including decryption, Base64, JSON or one of the checks below, gives an
     * empty record for the account plus a notice instead of an exception.
     */
    private fun read(accountId: String): DesktopWorkspaceRecord =
        try {
            val file = fileFor(accountId)
            // A missing file means nothing was saved yet, so an empty record is returned without a
            // notice.
            if (Files.exists(file)) {
                json.decodeFromString<DesktopWorkspaceRecord>(
                    unprotect(Base64.getDecoder().decode(Files.readString(file))).decodeToString(),
                ).also { loaded ->
                    require(loaded.accountId == accountId)
                    require(loaded.conversations.keys.all(String::isNotBlank))
                    // A Message position needs a non-blank messageId; any other position passes,
                    // because the safe cast gives null and null != false is true.
                    require(loaded.conversations.values.all {
                        (it.position as? DesktopReadingPosition.Message)
                            ?.messageId
                            ?.isNotBlank() != false
                    })
                }
            } else {
                DesktopWorkspaceRecord(accountId)
            }
        } catch (error: Exception) {
            mutableNotice.value = "Your saved place couldn't be restored. Your conversations are still with Buddy."
            DesktopWorkspaceRecord(accountId)
        }

    /**
     * Gives a default workspace when nothing is loaded, the record belongs to another account or
     * to a null accountId, or the session has no entry.
     */
    fun conversation(accountId: String?, sessionId: String): DesktopConversationWorkspace =
        synchronized(lock) {
            record
                ?.takeIf { it.accountId == accountId }
                ?.conversations
                ?.get(sessionId)
                ?: DesktopConversationWorkspace()
        }

    fun select(accountId: String, sessionId: String) =
        update(accountId) {
            it.copy(selectedSessionId = sessionId)
        }

    fun updateConversation(
        accountId: String,
        sessionId: String,
        transform: (DesktopConversationWorkspace) -> DesktopConversationWorkspace,
    ) = update(accountId) { current ->
        val conversation = current.conversations[sessionId] ?: DesktopConversationWorkspace()
        val next = transform(conversation)
        // Map plus a pair builds a new map with this session's entry replaced, leaving current
        // untouched for the equality check in update.
        current.copy(conversations = current.conversations + (sessionId to next))
    }

    private fun update(
        accountId: String,
        transform: (DesktopWorkspaceRecord) -> DesktopWorkspaceRecord,
    ) {
        synchronized(lock) {
            // Edits are dropped silently when nothing is loaded, the store is not Open, or the
            // record belongs to another account.
            val current = record ?: return
            if (lifecycle != WorkspaceLifecycle.Open || current.accountId != accountId) return
            val next = transform(current)
            // A transform that changes nothing sends no signal, so it causes no write.
            if (next == current) return
            record = next
            // trySend on an open conflated channel neither suspends nor fails, so it can run while
            // the lock is held.
            changes.trySend(Unit)
        }
    }

    /**
     * Returns true without writing when nothing is loaded, after an exit save or after close;
     * otherwise returns the result of write.
     */
    suspend fun flush(): Boolean =
        withContext(ioDispatcher) {
            diskMutex.withLock {
                val snapshot = synchronized(lock) {
                    record.takeIf { lifecycle != WorkspaceLifecycle.SavedForExit && lifecycle != WorkspaceLifecycle.Closed }
                } ?: return@withLock true
                write(snapshot)
            }
        }

    /**
     * The record is encoded as JSON, encrypted by protect, Base64-encoded and handed to
     * desktopAtomicWriteText; any exception turns into false plus the save-failed notice.
     */
    private fun write(snapshot: DesktopWorkspaceRecord): Boolean =
        try {
            val encrypted =
                protect(
                    json.encodeToString<DesktopWorkspaceRecord>(snapshot).encodeToByteArray(),
                )
            desktopAtomicWriteText(
                fileFor(snapshot.accountId),
                Base64.getEncoder().encodeToString(encrypted),
            )
            // Clears only the save-failed notice, so a restore or deletion message stays visible.
            if (mutableNotice.value == SAVE_FAILED_NOTICE) mutableNotice.value = null
            true
        } catch (error: Exception) {
            mutableNotice.value = SAVE_FAILED_NOTICE
            false
        }

    private fun fileFor(accountId: String): Path {
        // Java's %x turns a negative byte into its unsigned value, so each byte gives two hex
        // digits and every name is 64 lowercase hex characters plus ".workspace", whatever the id
        // contains.
        val hash =
            MessageDigest.getInstance("SHA-256")
                .digest(accountId.encodeToByteArray())
                .joinToString(separator = "") { "%02x".format(Locale.ROOT, it) }
        return root.resolve("$hash.workspace")
    }

    /**
     * Returns null on success or the failure message also put in notice. The store turns Closed at
     * once, so edits and flushes stop before the bound account's file is deleted.
     */
    suspend fun clear(): String? {
        val completion = CompletableDeferred<Unit>()
        val accountId: String?
        val retainPreviousAccount: Boolean
        synchronized(lock) {
            accountId = boundAccountId
            // True only when the loaded record belongs to another account than the bound one; for
            // example, record "a" with bound "b" keeps "a" and reopens the store afterward instead
            // of shutting it down.
            retainPreviousAccount = record?.accountId?.let { it != accountId } == true
            lifecycle = WorkspaceLifecycle.Closed
            clearing = completion
            if (!retainPreviousAccount) record = null
            mutableReadiness.value = DesktopWorkspaceReadiness.Unbound
        }
        try {
            // NonCancellable lets the deletion finish even when the caller is cancelled, so the
            // finally block always releases waiters.
            withContext(NonCancellable + ioDispatcher) {
                diskMutex.withLock {
                    accountId?.let { Files.deleteIfExists(fileFor(it)) }
                }
            }
            return null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val failure = "The saved drafts on this device couldn't be removed."
            mutableNotice.value = failure
            return failure
        } finally {
            // When another account's record was kept, the store unbinds and reopens, so that
            // record can still be edited and saved.
            if (retainPreviousAccount) {
                synchronized(lock) {
                    boundAccountId = null
                    lifecycle = WorkspaceLifecycle.Open
                }
            } else {
                // With no kept record, the store stays Closed and its autosave loop stops for
                // good.
                scope.cancel()
            }
            // Releases a close waiting on this clear, whether the deletion succeeded or not.
            completion.complete(Unit)
        }
    }

    /**
     * Returns true when the record was written or none is loaded, and the store becomes
     * SavedForExit so flush stops writing; on failure it goes back to Open and editing continues.
     */
    suspend fun prepareForExit(): Boolean =
        transitionMutex.withLock {
            synchronized(lock) {
                when (lifecycle) {
                    WorkspaceLifecycle.SavedForExit,
                    WorkspaceLifecycle.Closed -> return true
                    WorkspaceLifecycle.Open,
                    WorkspaceLifecycle.Loading -> {
                        lifecycle = WorkspaceLifecycle.Saving
                    }
                    // dispose may already have set Saving; the save still runs.
                    WorkspaceLifecycle.Saving -> Unit
                }
            }
            withContext(NonCancellable + ioDispatcher) {
                diskMutex.withLock {
                    val snapshot = synchronized(lock) { record }
                    val saved = snapshot == null || write(snapshot)
                    synchronized(lock) {
                        // A clear that ran meanwhile wins, because Closed is never overwritten
                        // here.
                        if (lifecycle != WorkspaceLifecycle.Closed) {
                            lifecycle =
                                if (saved) {
                                    WorkspaceLifecycle.SavedForExit
                                } else {
                                    WorkspaceLifecycle.Open
                                }
                        }
                    }
                    saved
                }
            }
        }

    /**
     * Reverses a successful exit save so edits and autosave work again once the exit is abandoned.
     */
    fun resumeAfterFailedRestart() {
        synchronized(lock) {
            if (lifecycle == WorkspaceLifecycle.SavedForExit) {
                lifecycle = WorkspaceLifecycle.Open
            }
        }
    }

    suspend fun close(): Boolean {
        // Waits for an in-flight clear; after it, a Closed store makes prepareForExit return true
        // at once.
        val pendingClear = synchronized(lock) { clearing }
        if (pendingClear != null) {
            withContext(NonCancellable) {
                pendingClear.await()
            }
        }
        val saved = prepareForExit()
        if (!saved) return false
        // Only after a successful save is the store closed and autosave stopped; on failure the
        // store stays usable.
        discardPendingSave()
        return true
    }

    /**
     * Closes without saving and stops the autosave loop, so queued edits never reach disk.
     */
    fun discardPendingSave() {
        synchronized(lock) { lifecycle = WorkspaceLifecycle.Closed }
        scope.cancel()
    }

    /**
     * Sets Saving at once so edits stop, then saves and closes on the store's own scope,
     * cancelling the scope afterward even if close throws.
     */
    fun dispose() {
        synchronized(lock) {
            if (lifecycle == WorkspaceLifecycle.Closed) return
            if (lifecycle == WorkspaceLifecycle.Open) {
                lifecycle = WorkspaceLifecycle.Saving
            }
        }
        scope.launch {
            try {
                close()
            } finally {
                scope.cancel()
            }
        }
    }
}
