/*
 * Finds YouTube links in message text and shows one embed per distinct video: a clickable blank
 * frame until activated, then a native WebView2 player hosted in an AWT Canvas through SwingPanel.
 * DesktopYouTubePlayer coordinates attach, detach and dispose under one lock. A generation counter
 * lets asynchronous creations on the lifecycle thread tell whether they are stale; a stale
 * creation closes its own view and asks for a fresh one for whatever host is attached by then.
 * Native events and creation failures drive a StateFlow that the composable collects, switching to
 * a panel whose retry rebuilds the player under a new key.
 */
package space.pritezo.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.awt.Canvas
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps at most one native view. The shared fields below are touched only inside lifecycleLock,
 * except disposed, which is volatile so attachHost can bail out before taking the lock.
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
    // Bumped by each attach that starts a creation, and by each detach and dispose. A creation is
    // current only while this still equals its generation: attach sets 1, detach makes it 2, so
    // creation 1 finishing later is stale.
    private var lifecycleGeneration = 0L
    // Non-null while a creation is queued or running, so repeated attachHost calls do not start a
    // second one.
    private var creatingGeneration: Long? = null

    @Volatile
    private var disposed = false

    // Re-attaching while a view exists or a creation is pending only records the canvas; a
    // creation starts only when neither exists.
    fun attachHost(canvas: Canvas) {
        if (disposed || !hostIsDisplayable(canvas)) {
            return
        }
        val handle = hostWindowHandle(canvas) ?: return
        val creation = synchronized(lifecycleLock) {
            if (disposed) {
                return
            }
            attachedHost = canvas
            if (activeView != null || creatingGeneration != null) {
                null
            } else {
                val generation = ++lifecycleGeneration
                creatingGeneration = generation
                DesktopYouTubeCreation(generation, canvas, handle)
            }
        }
        // Submitted after the lock is released, so the executor or the fallback thread is never
        // started while the lock is held.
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
        // Sizes are clamped to at least 1, so a 0x300 layout pass becomes 1x300; native errors are
        // swallowed.
        view?.let { activeView ->
            runCatching { activeView.native.setBounds(activeView.handle, canvas.width.coerceAtLeast(1), canvas.height.coerceAtLeast(1)) }
        }
    }

    // Bumping the generation makes any in-flight creation stale so it closes its own view; this
    // close queues behind earlier creations on the same thread.
    fun detachHost(canvas: Canvas) {
        val viewToClose = synchronized(lifecycleLock) {
            if (attachedHost !== canvas) {
                return
            }
            ++lifecycleGeneration
            attachedHost = null
            activeView.also { activeView = null }
        }
        viewToClose?.let { view -> executeLifecycleOperation(view::close) }
    }

    // Idempotent; afterwards attachHost returns at once and stale creations are rejected.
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
        viewToClose?.let { view -> executeLifecycleOperation(view::close) }
        disposeLifecycleExecutor()
    }

    private fun createIfStillAttached(creation: DesktopYouTubeCreation) {
        val nativeApi = runCatching { nativeProvider() }.getOrNull()
        // Provider exceptions and runtimeAvailable failures are treated as unavailable; any result
        // other than 1 means no runtime.
        if (nativeApi == null || runCatching { nativeApi.runtimeAvailable() }.getOrDefault(0) != 1) {
            finishFailedCreation(creation)
            return
        }
        // The callback is stored in the view so it stays referenced, since JNA callbacks that
        // become unreachable can be collected while native code still calls them.
        val callback = DesktopBrowserWebView2EventCallback { _, eventCode, _ ->
            handleNativeEvent(creation, eventCode)
        }
        val handle = runCatching {
            nativeApi.createYouTube(
                creation.window,
                WString(youtubeEmbedUrl(videoId)),
                WString("vxbe_youtube_${UUID.randomUUID().toString().replace("-", "")}"),
                callback,
                null,
            )
        }.getOrNull() ?: Pointer.NULL
        // Both a null pointer and a zero native address count as failure.
        if (handle == Pointer.NULL || Pointer.nativeValue(handle) == 0L) {
            finishFailedCreation(creation)
            return
        }
        val view = DesktopYouTubeActiveView(
            generation = creation.generation,
            native = nativeApi,
            handle = handle,
            callback = callback,
        )
        val registered = synchronized(lifecycleLock) {
            // Cleared only if it still refers to this creation, so a newer pending creation stays
            // recorded.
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
        // A stale view is closed outside the lock, then reconciled in case the host was
        // re-attached while this creation ran.
        if (registered) {
            updateBounds(creation.canvas)
        } else {
            view.close()
            requestReplacementAfterStaleCreation()
        }
    }

    // Shows Unavailable only when this creation is still current; otherwise the failure belongs to
    // an old host, and a replacement may be started.
    private fun finishFailedCreation(creation: DesktopYouTubeCreation) {
        val unavailable = synchronized(lifecycleLock) {
            if (creatingGeneration == creation.generation) {
                creatingGeneration = null
            }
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

    // Events from stale creations or from views already replaced are ignored; codes other than the
    // two below leave the state unchanged.
    private fun handleNativeEvent(creation: DesktopYouTubeCreation, eventCode: Int) {
        val currentCreation = synchronized(lifecycleLock) {
            isCurrentCreation(creation) && (
                creatingGeneration == creation.generation ||
                    activeView?.generation == creation.generation
                )
        }
        if (!currentCreation) return
        // Native event codes: 1 = ready, 2 = failed
        when (eventCode) {
            DESKTOP_YOUTUBE_EVENT_READY ->
                mutableState.value = DesktopYouTubePlayerState.Ready
            DESKTOP_YOUTUBE_EVENT_UNAVAILABLE ->
                mutableState.value = DesktopYouTubePlayerState.Unavailable
        }
    }

    // Starts a new creation for the still-attached host only when nothing is active or pending;
    // attachHost rechecks displayability and the window handle.
    private fun requestReplacementAfterStaleCreation() {
        val hostToReconcile = synchronized(lifecycleLock) {
            attachedHost?.takeIf { !disposed && activeView == null && creatingGeneration == null }
        } ?: return
        attachHost(hostToReconcile)
    }

    // If the executor rejects, for example after shutdown, the operation runs on a new daemon
    // thread instead, which is not ordered against queued work.
    private fun executeLifecycleOperation(operation: () -> Unit) {
        try {
            lifecycleExecutor.execute(operation)
        } catch (_: RejectedExecutionException) {
            Thread(operation, "vxbe-youtube-lifecycle-fallback").apply { isDaemon = true }.start()
        }
    }

}

/**
 * Matches an optional scheme and subdomain, then the host and a path running up to whitespace or
 * <>() characters; the id is validated later.
 */
private const val YOUTUBE_URL_REGEX =
    "(?i)(?:https?://)?(?:(?:www|m|music)\\.)?(?:youtube(?:-nocookie)?\\.com|youtu\\.be)/[^\\s<>()]+"
private val YOUTUBE_URL_PATTERN = Regex(YOUTUBE_URL_REGEX)
/**
 * matches() requires the whole candidate to be exactly 11 of these characters.
 */
private val YOUTUBE_VIDEO_ID_PATTERN = Regex("[A-Za-z0-9_-]{11}")
/**
 * Hosts that use path-based forms; youtu.be is handled separately.
 */
private val YOUTUBE_LONG_HOSTS = setOf(
    "youtube.com",
    "www.youtube.com",
    "m.youtube.com",
    "music.youtube.com",
    "youtube-nocookie.com",
    "www.youtube-nocookie.com",
)
private const val YOUTUBE_VIDEO_ASPECT_RATIO = 16f / 9f
internal const val YOUTUBE_LOADING_LABEL_X = 12
internal const val YOUTUBE_LOADING_LABEL_Y = 24
private const val DESKTOP_YOUTUBE_EVENT_READY = 1
private const val DESKTOP_YOUTUBE_EVENT_UNAVAILABLE = 2
internal const val DESKTOP_YOUTUBE_CLOSE_TIMEOUT_MILLISECONDS = 10_000
internal val DesktopYouTubePlaceholderColor = Color(0xFF211F1D)

// Collects the distinct YouTube videos linked in the text, in order of appearance,
// ignoring trailing punctuation after each link.
internal fun youtubeVideosInText(text: String): List<DesktopYouTubeVideo> =
    YOUTUBE_URL_PATTERN.findAll(text).mapNotNull { match ->
        youtubeVideoId(match.value.trimEnd('.', ',', ';', ':', '!', '?', ']', '}'))
    }.distinct().map(::DesktopYouTubeVideo).toList()

// Extracts the video id from youtu.be, watch, shorts, live and embed links;
// returns null when the address is not such a link or the id is malformed.
internal fun youtubeVideoId(address: String): String? {
    // Scheme-less matches such as youtu.be/x get an https prefix so URI parses a host.
    val normalized = if ("://" in address) address else "https://$address"
    val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
    if (!uri.scheme.equals("https", true) && !uri.scheme.equals("http", true)) return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    // Empty segments are dropped, so a path like //shorts/x still yields shorts and x.
    val path = uri.path.orEmpty().split('/').filter(String::isNotBlank)
    val candidate = when {
        host == "youtu.be" -> path.firstOrNull()
        // For watch links, the first query pair named v wins: t=5&v=x yields x; a bare v yields an
        // empty string, which then fails the pattern.
        host in YOUTUBE_LONG_HOSTS -> when (path.firstOrNull()) {
            "watch" -> uri.rawQuery
                ?.split('&')
                ?.firstOrNull { it.substringBefore('=') == "v" }
                ?.substringAfter('=', "")
                ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8) }
            "shorts", "live", "embed" -> path.getOrNull(1)
            else -> null
        }
        else -> null
    }
    return candidate?.takeIf(YOUTUBE_VIDEO_ID_PATTERN::matches)
}

@Composable
internal fun DesktopYouTubeEmbeds(
    text: String,
    requestedVideoId: String? = null,
    onRequestedVideoConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Parsing reruns only when the text changes; because ids are distinct, each video gets at most
    // one embed.
    val videos = remember(text) { youtubeVideosInText(text) }
    if (videos.isEmpty()) return
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        videos.forEach { video ->
            DesktopYouTubeEmbed(video, requestedVideoId == video.videoId, onRequestedVideoConsumed)
        }
    }
}

@Composable
private fun DesktopYouTubeEmbed(
    video: DesktopYouTubeVideo,
    requestedActive: Boolean,
    onRequestedVideoConsumed: () -> Unit,
) {
    val videoId = video.videoId
    // Both are keyed by videoId, so they reset if this slot shows a different video.
    val activation = remember(videoId) { DesktopYouTubeEmbedActivation() }
    var retryKey by remember(videoId) { mutableIntStateOf(0) }
    // Runs when the flag changes; on true it activates this embed and then reports the request
    // consumed.
    LaunchedEffect(requestedActive) {
        if (requestedActive) {
            activation.activate()
            onRequestedVideoConsumed()
        }
    }
    if (!activation.active) {
        // Inactive embeds show a clickable frame of the player's size.
        Surface(
            modifier = youtubeFrame(Modifier).clickable(onClick = activation::activate),
            shape = desktopMediaShape,
            color = Color.Transparent,
        ) {}
        return
    }
    // A new retry key recreates the player from scratch.
    key(retryKey) {
        // When retryKey changes, the old subtree leaves composition and its DisposableEffect
        // disposes the previous player.
        val player = remember(videoId, retryKey) { DesktopYouTubePlayer(videoId) }
        val state by player.state.collectAsState()
        Column(verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro)) {
            // Loading and Ready both show the native view; only Unavailable replaces it with the
            // retry panel.
            if (state == DesktopYouTubePlayerState.Unavailable) {
                Surface(
                    modifier = youtubeFrame(Modifier),
                    shape = desktopMediaShape,
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.62f),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("This YouTube video isn't available here. You can try it again.")
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            VxbeTextButton(onClick = { retryKey += 1 }) { Text("Try again") }
                            VxbeTextButton(onClick = activation::close) { Text("Close player") }
                        }
                    }
                }
            } else {
                DesktopYouTubePlayerView(player, youtubeFrame(Modifier))
                VxbeTextButton(onClick = activation::close) { Text("Close player") }
            }
        }
    }
}

@Composable
private fun DesktopYouTubePlayerView(player: DesktopYouTubePlayer, modifier: Modifier) {
    // Disposes the player when the view leaves composition or the player changes, closing its
    // native view and its executor.
    DisposableEffect(player) {
        onDispose { player.dispose() }
    }
    // The factory builds one canvas per player; update passes that canvas to updateBounds on
    // recomposition.
    SwingPanel(
        factory = { DesktopYouTubeCanvas(player) },
        modifier = modifier,
        update = player::updateBounds,
    )
}

/**
 * Caps the width at 560dp and fixes a 16:9 height, so 560dp wide gives 315dp high.
 */
private fun youtubeFrame(modifier: Modifier): Modifier =
    modifier.widthIn(max = 560.dp).fillMaxWidth()
        .aspectRatio(YOUTUBE_VIDEO_ASPECT_RATIO)

/**
 * Ids from youtubeVideosInText already match the 11-character pattern, so they are inserted
 * without escaping.
 */
internal fun youtubeEmbedUrl(videoId: String): String =
    "https://www.youtube-nocookie.com/embed/$videoId?autoplay=1&rel=0"
