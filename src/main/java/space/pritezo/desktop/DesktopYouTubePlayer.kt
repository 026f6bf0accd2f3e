package space.pritezo.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString

import java.awt.Canvas
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hosts a WebView2 YouTube view inside an AWT canvas. Native create and close run on
 * lifecycleExecutor, and a generation counter lets late results from an outdated creation be
 * recognised and thrown away.
 */
internal class DesktopYouTubePlayer(
    private val videoId: String,
    private val nativeProvider: () -> DesktopBrowserWebView2Native? = DesktopBrowserWebView2NativeLoader::get,
    private val lifecycleExecutor: Executor = Executors.newSingleThreadExecutor { operation ->
        Thread(operation, "vxbe-webview2-youtube-lifecycle").apply { isDaemon = true }
    },
    private val disposeLifecycleExecutor: () -> Unit = {
        (lifecycleExecutor as? ExecutorService)?.shutdown()
    },
    private val hostIsDisplayable: (Canvas) -> Boolean = Canvas::isDisplayable,
    private val hostWindowHandle: (Canvas) -> Pointer? = {
        runCatching { Native.getComponentPointer(it) }.getOrNull()
    },
) {
    private val lifecycleLock = Any()
    private val mutableState = MutableStateFlow<DesktopYouTubePlayerState>(DesktopYouTubePlayerState.Loading)
    val state: StateFlow<DesktopYouTubePlayerState> = mutableState.asStateFlow()
    private var attachedHost: Canvas? = null
    private var activeView: DesktopYouTubeActiveView? = null
    // Bumped when a creation starts, on detach and on dispose. A creation whose generation no
    // longer matches is stale.
    private var lifecycleGeneration = 0L
    // Non-null while a creation is queued or running, so a second attach cannot start another one.
    private var creatingGeneration: Long? = null

    @Volatile
    private var disposed = false

    fun attachHost(canvas: Canvas) {
        if (disposed || !hostIsDisplayable(canvas)) {
            return
        }
        // The window handle is read outside the lock, so disposed is checked again inside it.
        val handle = hostWindowHandle(canvas) ?: return
        val creation = synchronized(lifecycleLock) {
            if (disposed) {
                return
            }
            // The host is recorded even when no new creation starts, so a stale creation can later
            // re-attach to this canvas.
            attachedHost = canvas
            if (activeView != null || creatingGeneration != null) {
                null
            } else {
                val generation = ++lifecycleGeneration
                creatingGeneration = generation
                DesktopYouTubeCreation(generation, canvas, handle)
            }
        }
        creation?.let { operation -> executeLifecycleOperation { createIfStillAttached(operation) } }
    }

    fun updateBounds(canvas: Canvas) {
        val view = synchronized(lifecycleLock) {
            if (attachedHost !== canvas) {
                null
            } else {
                activeView
            }
        }
        // A zero-sized canvas is sent as 1x1. Native failures are ignored.
        view?.let { activeView ->
            runCatching { activeView.native.setBounds(activeView.handle, canvas.width.coerceAtLeast(1), canvas.height.coerceAtLeast(1)) }
        }
    }

    fun detachHost(canvas: Canvas) {
        val viewToClose = synchronized(lifecycleLock) {
            if (attachedHost !== canvas) {
                return
            }
            // Invalidates any creation still in flight. That creation closes its own view when it
            // finishes.
            ++lifecycleGeneration
            attachedHost = null
            activeView.also { activeView = null }
        }
        viewToClose?.let { view -> executeLifecycleOperation(view::close) }
    }

    fun dispose() {
        val viewToClose = synchronized(lifecycleLock) {
            if (disposed) {
                return
            }
            disposed = true
            ++lifecycleGeneration
            attachedHost = null
            activeView.also { activeView = null }
        }
        // The close is queued before shutdown, so it still runs. If the executor already refuses
        // work, the close runs on a fallback thread.
        viewToClose?.let { view -> executeLifecycleOperation(view::close) }
        disposeLifecycleExecutor()
    }

    private fun createIfStillAttached(creation: DesktopYouTubeCreation) {
        val nativeApi = runCatching { nativeProvider() }.getOrNull()
        // Any value other than 1, or an exception, means the runtime is unavailable.
        if (nativeApi == null || runCatching { nativeApi.runtimeAvailable() }.getOrDefault(0) != 1) {
            finishFailedCreation(creation)
            return
        }
        val callback = DesktopBrowserWebView2EventCallback { _, eventCode, _ ->
            handleNativeEvent(creation, eventCode)
        }
        // An exception, a null result or a zero address all count as a failed creation.
        val handle = runCatching {
            nativeApi.createYouTube(
                creation.window,
                WString(youtubeEmbedUrl(videoId)),
                WString("vxbe_youtube_${UUID.randomUUID().toString().replace("-", "")}"),
                callback,
                null,
            )
        }.getOrNull() ?: Pointer.NULL
        if (handle == Pointer.NULL || Pointer.nativeValue(handle) == 0L) {
            finishFailedCreation(creation)
            return
        }
        val view = DesktopYouTubeActiveView(
            generation = creation.generation,
            native = nativeApi,
            handle = handle,
            callbackRetainer = callback,
        )
        val registered = synchronized(lifecycleLock) {
            // Clears the marker only if no newer creation has replaced it.
            if (creatingGeneration == creation.generation) {
                creatingGeneration = null
            }
            if (canAccept(creation)) {
                activeView = view
                true
            } else {
                false
            }
        }
        if (registered) {
            updateBounds(creation.canvas)
        } else {
            // A view created for an outdated generation is closed, then creation restarts for
            // whatever host is attached now.
            view.close()
            requestReplacementAfterStaleCreation()
        }
    }

    private fun finishFailedCreation(creation: DesktopYouTubeCreation) {
        val unavailable = synchronized(lifecycleLock) {
            if (creatingGeneration == creation.generation) {
                creatingGeneration = null
            }
            // Unavailable is reported only if this creation is still current. Otherwise creation
            // is retried for the newer host.
            !disposed && lifecycleGeneration == creation.generation && attachedHost === creation.canvas
        }
        if (unavailable) {
            mutableState.value = DesktopYouTubePlayerState.Unavailable
        } else {
            requestReplacementAfterStaleCreation()
        }
    }

    private fun canAccept(creation: DesktopYouTubeCreation): Boolean {
        return isCurrentCreation(creation) && activeView == null
    }

    private fun isCurrentCreation(creation: DesktopYouTubeCreation): Boolean {
        if (disposed) return false
        if (lifecycleGeneration != creation.generation) return false
        return attachedHost === creation.canvas
    }

    private fun handleNativeEvent(creation: DesktopYouTubeCreation, eventCode: Int) {
        val currentCreation = synchronized(lifecycleLock) {
            // Events are accepted before registration, while creating, as well as from the
            // registered view. Events from stale creations are dropped.
            isCurrentCreation(creation) && (
                creatingGeneration == creation.generation ||
                    activeView?.generation == creation.generation
                )
        }
        if (!currentCreation) return
        // Native event codes: 1 = ready, 2 = failed
        when (eventCode) {
            1 ->
                mutableState.value = DesktopYouTubePlayerState.Ready
            2 ->
                mutableState.value = DesktopYouTubePlayerState.Unavailable
        }
    }

    private fun requestReplacementAfterStaleCreation() {
        val hostToReconcile = synchronized(lifecycleLock) {
            // Re-attaches only when nothing is shown or pending. attachHost checks displayability
            // again.
            attachedHost?.takeIf { !disposed && activeView == null && creatingGeneration == null }
        } ?: return
        attachHost(hostToReconcile)
    }

    private fun executeLifecycleOperation(operation: () -> Unit) {
        try {
            lifecycleExecutor.execute(operation)
        } catch (_: RejectedExecutionException) {
            Thread(operation, "vxbe-youtube-lifecycle-fallback").apply { isDaemon = true }.start()
        }
    }

}
