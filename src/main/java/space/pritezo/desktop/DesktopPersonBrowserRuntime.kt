/*
 * Drives a single embedded native web view inside an AWT canvas and publishes its phase through
 * state. Public calls update shared fields under lifecycleLock and hand native create and close
 * work to lifecycleExecutor, so native calls run off the caller's thread. A view needs both an
 * open request and an attached host window, and whichever of the two arrives second schedules
 * creation. Every open, close and dispose increments lifecycleGeneration, and creations and native
 * events carrying an older generation are discarded. Sign-out closes the view and then deletes
 * everything under the data root.
 */
package space.pritezo.desktop

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Comparator
import java.util.Locale
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.awt.Canvas
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Upper bound passed to native closeAndRelease when a freshly created view is rejected.
 */
internal const val DESKTOP_PERSON_BROWSER_CLOSE_TIMEOUT_MILLIS = 10_000
private const val DESKTOP_PERSON_PROFILE_PREFIX = "vxbe_person_"
private const val DESKTOP_PERSON_PROFILE_DIGEST_LENGTH = 32
/**
 * Twenty attempts, each followed by a 100 ms sleep when the check fails, limit a clear-out to
 * roughly two seconds of waiting.
 */
private const val DESKTOP_PERSON_BROWSER_CLEAR_ATTEMPTS = 20
private const val DESKTOP_PERSON_BROWSER_CLEAR_RETRY_MILLIS = 100L
private const val DESKTOP_PERSON_EVENT_READY = 1
private const val DESKTOP_PERSON_EVENT_UNAVAILABLE = 2

/**
 * SHA-256 of the UTF-8 account id is rendered as 64 lowercase hex characters, and only the first
 * 32 (the first 16 bytes) follow the prefix. The same account id always maps to the same profile
 * name.
 */
internal fun desktopPersonBrowserProfileName(accountId: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(accountId.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte) }
    return DESKTOP_PERSON_PROFILE_PREFIX +
        digest.take(DESKTOP_PERSON_PROFILE_DIGEST_LENGTH)
}

internal fun isDesktopPersonBrowserOpenUrl(url: String): Boolean {
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    return uri.isAbsolute &&
        uri.scheme?.equals("https", ignoreCase = true) == true &&
        uri.port == -1 &&
        uri.authority?.let { authority ->
            authority.isNotEmpty() && !authority.contains('@')
        } == true
}

/**
 * Falls back to the user home directory when LOCALAPPDATA is unset.
 */
internal fun desktopPersonBrowserDataRoot(): Path =
    Paths.get(
        System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
        "Vxbe",
        "PersonBrowser",
    )

/**
 * Best-effort cleanup: removes the children of [root], retrying until the
 * directory is empty or the attempts run out. The root directory itself is
 * left in place.
 */
private fun clearPersonBrowserDataRoot(root: Path) {
    repeat(DESKTOP_PERSON_BROWSER_CLEAR_ATTEMPTS) {
        deleteDataRootChildren(root)
        if (personBrowserDataRootCleared(root)) return
        Thread.sleep(DESKTOP_PERSON_BROWSER_CLEAR_RETRY_MILLIS)
    }
}

/**
 * All I/O failures, including a failed directory listing, are swallowed so the retry loop can try
 * again. The return inside the lambda leaves the whole function because runCatching is inline.
 */
private fun deleteDataRootChildren(root: Path) {
    runCatching {
        if (!Files.isDirectory(root)) return
        Files.newDirectoryStream(root).use { children ->
            children.forEach(::recursiveDeleteIfExists)
        }
    }
}

/**
 * Treats a missing root as cleared; unlike deletion, a listing failure here propagates to the
 * caller.
 */
private fun personBrowserDataRootCleared(root: Path): Boolean {
    if (!Files.isDirectory(root)) return true
    return Files.newDirectoryStream(root).use { children -> !children.iterator().hasNext() }
}

/**
 * The reverse-sorted walk deletes the deepest entries first, so each directory is already empty
 * when its own delete runs. Individual failures are ignored, and the result reports whether path
 * is gone.
 */
private fun recursiveDeleteIfExists(path: Path): Boolean {
    if (!Files.exists(path)) return true
    Files.walk(path).sorted(Comparator.reverseOrder()).forEach { candidate ->
        runCatching { Files.deleteIfExists(candidate) }
    }
    return !Files.exists(path)
}

/**
 * Every collaborator is injectable. The default executor is one daemon thread, so lifecycle
 * operations run one at a time in submission order and never keep the JVM alive.
 */
internal class DesktopPersonBrowserRuntime(
    private val nativeProvider: () -> DesktopBrowserWebView2Native = DesktopBrowserWebView2NativeLoader::get,
    private val dataRoot: () -> Path = ::desktopPersonBrowserDataRoot,
    private val lifecycleExecutor: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "vxbe-webview2-person-lifecycle").apply { isDaemon = true }
    },
    private val disposeLifecycleExecutor: () -> Unit = {
        if (lifecycleExecutor is ExecutorService) {
            lifecycleExecutor.shutdown()
        }
    },
    private val hostIsDisplayable: (Canvas) -> Boolean = Canvas::isDisplayable,
    private val hostWindowHandle: (Canvas) -> Pointer? = { canvas: Canvas ->
        runCatching { Native.getComponentPointer(canvas) }.getOrNull()
    },
) {
    // Guards every mutable field below except disposed, which is volatile so attachHost and
    // handleNativeEvent can read it without the lock.
    private val lifecycleLock: Any = Object()
    // Incremented by open, close and dispose; any work tagged with an older value is stale.
    private val lifecycleGeneration: AtomicLong = AtomicLong(0L)
    private val mutableState: MutableStateFlow<DesktopPersonBrowserState> =
        MutableStateFlow(DesktopPersonBrowserState.Idle)

    val state: StateFlow<DesktopPersonBrowserState> = mutableState.asStateFlow()

    // Host canvas and its native window handle, set and cleared together.
    private var attachedCanvas: Canvas? = null
    private var attachedWindow: Pointer? = null
    // The live native view, which is always closed on the lifecycle executor once it is dropped.
    private var activeView: DesktopPersonBrowserActiveView? = null
    // Pending open request; these three fields are set together and cleared together by ready,
    // unavailable, failure and close.
    private var creatingGeneration: Long? = null
    private var creatingUrl: String? = null
    private var creatingProfileName: String? = null
    @Volatile
    private var disposed: Boolean = false

    // Invalid URLs are ignored with no state change. The request is recorded and Opening published
    // under the lock. Creation is scheduled only if a host window is already attached; otherwise
    // attachHost picks it up. An existing view stays until the new one is accepted.
    fun open(url: String, accountId: String) {
        if (!isDesktopPersonBrowserOpenUrl(url)) return
        val profileName = desktopPersonBrowserProfileName(accountId)
        val creation = synchronized(lifecycleLock) {
            if (disposed) return@synchronized null
            val generation = lifecycleGeneration.incrementAndGet()
            creatingGeneration = generation
            creatingUrl = url
            creatingProfileName = profileName
            mutableState.value = DesktopPersonBrowserState.Opening(url)
            attachedWindow?.let { window ->
                DesktopPersonBrowserCreation(
                    generation = generation,
                    url = url,
                    profileName = profileName,
                    window = window,
                )
            }
        }
        creation?.let { pending ->
            executeLifecycleOperation {
                replaceActiveWith(pending)
            }
        }
    }

    // Bumping the generation makes any in-flight creation, and later events from the old view,
    // stale. The view itself is closed on the executor, outside the lock.
    fun close() {
        val view = synchronized(lifecycleLock) {
            lifecycleGeneration.incrementAndGet()
            creatingGeneration = null
            creatingUrl = null
            creatingProfileName = null
            mutableState.value = DesktopPersonBrowserState.Idle
            activeView.also { activeView = null }
        }
        view?.let { active -> executeLifecycleOperation { active.close() } }
    }

    // Displayability and the window handle are checked before taking the lock, and disposed is
    // checked again inside it in case dispose ran in between. A null handle leaves the host
    // unattached.
    fun attachHost(canvas: Canvas) {
        if (disposed || !hostIsDisplayable(canvas)) return
        val window = hostWindowHandle(canvas) ?: return
        val creation = synchronized(lifecycleLock) {
            if (disposed) return@synchronized null
            attachedCanvas = canvas
            attachedWindow = window
            pendingCreationLocked(window)
        }
        creation?.let { pending ->
            executeLifecycleOperation {
                replaceActiveWith(pending)
            }
        }
    }

    // Resizes only when canvas is the attached host and a view exists. A zero-sized canvas, for
    // example 0 by 0, is sent as 1 by 1, and native failures are ignored. This runs on the
    // caller's thread rather than the executor.
    fun updateHostBounds(canvas: Canvas) {
        val view = synchronized(lifecycleLock) {
            if (attachedCanvas !== canvas) return@synchronized null
            activeView
        } ?: return
        runCatching {
            view.native.setBounds(
                handle = view.handle,
                width = canvas.width.coerceAtLeast(1),
                height = canvas.height.coerceAtLeast(1),
            )
        }
    }

    // Ignores canvases other than the attached one. The active view is left open, and creations
    // that finish while detached are rejected.
    fun detachHost(canvas: Canvas) {
        synchronized(lifecycleLock) {
            if (attachedCanvas !== canvas) return@synchronized
            attachedCanvas = null
            attachedWindow = null
        }
    }

    // Runs once; later calls return immediately. The view close is queued before the executor
    // shuts down, and shutdown still runs already-queued work, while later submissions are
    // rejected and dropped.
    fun dispose() {
        val view = synchronized(lifecycleLock) {
            if (disposed) return
            disposed = true
            lifecycleGeneration.incrementAndGet()
            attachedCanvas = null
            attachedWindow = null
            activeView.also { activeView = null }
        }
        view?.let { active -> executeLifecycleOperation { active.close() } }
        disposeLifecycleExecutor()
    }

    // With the default single-thread executor, the clear is queued after the view close from
    // close(), so it starts only after that close has run. If the root cannot be resolved,
    // clearing is skipped.
    fun signOutAndClearData() {
        close()
        val root = runCatching { dataRoot() }.getOrNull() ?: return
        executeLifecycleOperation {
            clearPersonBrowserDataRoot(root)
        }
    }

    // Must be called while holding lifecycleLock. Returns null when a view already exists or no
    // request is pending; the elvis returns inside the constructor call leave the whole function.
    private fun pendingCreationLocked(window: Pointer): DesktopPersonBrowserCreation? {
        if (activeView != null) return null
        return DesktopPersonBrowserCreation(
            generation = creatingGeneration ?: return null,
            url = creatingUrl ?: return null,
            profileName = creatingProfileName ?: return null,
            window = window,
        )
    }

    // Runs on the lifecycle executor. Any failure before a handle exists ends in
    // finishFailedCreation.
    private fun replaceActiveWith(creation: DesktopPersonBrowserCreation) {
        val native = runCatching { nativeProvider() }.getOrNull()
        // Any result other than exactly 1 from runtimeAvailable counts as unavailable, including a
        // thrown exception, which is read as 0.
        if (native == null || runCatching { native.runtimeAvailable() }.getOrDefault(0) != 1) {
            finishFailedCreation(creation)
            return
        }

        // Prefers the currently attached window, which may differ from the one captured at request
        // time, and falls back to the captured handle after a detach.
        val window = synchronized(lifecycleLock) { attachedWindow } ?: creation.window
        if (Pointer.nativeValue(window) == 0L) {
            finishFailedCreation(creation)
            return
        }

        // The callback captures this creation's generation so events from a superseded view are
        // ignored. It is stored in the active view so it stays referenced while the view lives.
        val callback = DesktopBrowserWebView2EventCallback { _, event, _ ->
            handleNativeEvent(creation.generation, event)
        }
        val handle = runCatching {
            native.createPerson(
                parentWindow = window,
                url = WString(creation.url),
                profileName = WString(creation.profileName),
                onEvent = callback,
                userData = null,
            )
        }.getOrNull()
        if (handle == null || Pointer.nativeValue(handle) == 0L) {
            finishFailedCreation(creation)
            return
        }

        // Acceptance requires no dispose, no newer open or close, and an attached host. The swap
        // happens under the lock, but every close happens outside it.
        var accepted = false
        val previous = synchronized(lifecycleLock) {
            if (disposed || lifecycleGeneration.get() != creation.generation || attachedCanvas == null) {
                null
            } else {
                accepted = true
                val previous = activeView
                activeView = DesktopPersonBrowserActiveView(
                    native = native,
                    handle = handle,
                    callback = callback,
                )
                previous
            }
        }
        if (!accepted) {
            // The view is no longer wanted; release it, waiting at most 10 seconds.
            runCatching { native.closeAndRelease(handle = handle, timeoutMilliseconds = DESKTOP_PERSON_BROWSER_CLOSE_TIMEOUT_MILLIS) }
            return
        }
        // The replaced view is closed asynchronously, after the new one is already active.
        previous?.let { old ->
            executeLifecycleOperation { old.close() }
        }
    }

    private fun finishFailedCreation(creation: DesktopPersonBrowserCreation) {
        val shouldPublish = synchronized(lifecycleLock) {
            (creatingGeneration == creation.generation).also { current ->
                if (current) {
                    creatingGeneration = null
                    creatingUrl = null
                    creatingProfileName = null
                    mutableState.value = DesktopPersonBrowserState.Unavailable(creation.url)
                }
            }
        }
        // A failure that still matches the pending request only publishes Unavailable. Otherwise,
        // while its generation is still current, any loaded view is dropped and closed.
        if (shouldPublish) return

        // A newer generation from a later open or close makes this step do nothing.
        val loadedView = synchronized(lifecycleLock) {
            if (lifecycleGeneration.get() != creation.generation) return@synchronized null
            activeView?.also {
                activeView = null
                mutableState.value = DesktopPersonBrowserState.Unavailable(creation.url)
            }
        }
        loadedView?.let { view ->
            executeLifecycleOperation { view.close() }
        }
    }

    // Stale events are discarded by generation, and codes other than the two known ones are
    // ignored.
    private fun handleNativeEvent(generation: Long, event: Int) {
        if (disposed || lifecycleGeneration.get() != generation) return
        // Native event codes: 1 = ready, 2 = unavailable.
        when (event) {
            DESKTOP_PERSON_EVENT_READY -> handleReadyEvent(generation)
            DESKTOP_PERSON_EVENT_UNAVAILABLE -> handleUnavailableEvent(generation)
        }
    }

    // Only the pending request is promoted to Ready. A duplicate ready event finds no pending
    // generation and does nothing.
    private fun handleReadyEvent(generation: Long) {
        synchronized(lifecycleLock) {
            if (creatingGeneration != generation) return@synchronized
            creatingUrl?.let { url -> mutableState.value = DesktopPersonBrowserState.Ready(url) }
            creatingGeneration = null
            creatingUrl = null
            creatingProfileName = null
        }
    }

    // When no request is pending, the URL comes from the current Ready state, or is left empty for
    // any other state. In both branches the active view is dropped and its close queued; execute
    // only enqueues, so calling it under the lock does not run the close here.
    private fun handleUnavailableEvent(generation: Long) {
        synchronized(lifecycleLock) {
            if (creatingGeneration != generation) {
                val current = mutableState.value as? DesktopPersonBrowserState.Ready
                mutableState.value = DesktopPersonBrowserState.Unavailable(current?.url ?: "")
            } else {
                mutableState.value = DesktopPersonBrowserState.Unavailable(creatingUrl.orEmpty())
                creatingGeneration = null
                creatingUrl = null
                creatingProfileName = null
            }
            val view = activeView ?: return@synchronized
            activeView = null
            executeLifecycleOperation { view.close() }
        }
    }

    // Rejection, which happens once the default executor is shut down, silently drops the
    // operation; any other exception reaches the caller.
    private fun executeLifecycleOperation(operation: () -> Unit) {
        runCatching {
            lifecycleExecutor.execute(operation)
        }.onFailure { throwable ->
            if (throwable !is RejectedExecutionException) throw throwable
        }
    }
}
