/*
 * Renders the media attached to a message as a column of fixed-width tiles, choosing an image,
 * video or audio tile by each attachment's kind. Every tile keeps its state keyed by the
 * attachment id, so the state starts over when a different attachment takes the slot. Image and
 * audio tiles run their loading in a LaunchedEffect keyed on an attempt counter, and the retry
 * button bumps that counter to run it again. Image bytes are read from the media cache before the
 * loader is called, and downloads are written back to the cache. Which video is playing is owned
 * by the caller, and the video tile reports back through onPlay and onClose.
 */
package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.PlatformContext
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import java.awt.Desktop
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import space.pritezo.app.ui.home.HomeScreenCopy
import space.pritezo.app.ui.media.THREAD_MEDIA_DISPLAY_REPRESENTATION_MIME_TYPES
import space.pritezo.app.ui.media.ThreadMediaAttachment
import space.pritezo.app.ui.media.ThreadMediaContentLoader
import space.pritezo.app.ui.media.ThreadMediaContentStreamLoader
import space.pritezo.app.ui.media.ThreadMediaKind
import space.pritezo.app.ui.media.ThreadMediaLoadState
import space.pritezo.app.ui.media.ThreadMediaRepresentation

/** Widest a media tile gets inside a message. */
private val THREAD_MEDIA_TILE_WIDTH = 320.dp

/**
 * The media a message carries, one tile each: images open full size, videos open in the system
 * player once downloaded, and audio plays in place.
 */
@Composable
internal fun DesktopThreadMediaStrip(
    media: List<ThreadMediaAttachment>,
    loader: ThreadMediaContentLoader,
    streamLoader: ThreadMediaContentStreamLoader,
    cache: DesktopThreadMediaCache,
    onExpandImage: (DesktopExpandedThreadImage) -> Unit,
    activeVideo: DesktopThreadVideoIdentity?,
    onPlayVideo: (DesktopThreadVideoIdentity) -> Unit,
    onCloseVideo: (DesktopThreadVideoIdentity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list emits nothing at all, so the caller's modifier and the spacing are not
    // applied.
    if (media.isEmpty()) return
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight)) {
        media.forEach { attachment ->
            val tileModifier = Modifier
                .width(THREAD_MEDIA_TILE_WIDTH)
                .clip(desktopMediaShape)
            when (attachment.kind) {
                ThreadMediaKind.Image -> DesktopThreadImageTile(attachment, loader, cache, onExpandImage, tileModifier)
                ThreadMediaKind.Video -> {
                    // The identity combines account, session and attachment ids, and a tile counts
                    // as active only when the caller's activeVideo equals it.
                    val identity = DesktopThreadVideoIdentity(attachment.accountId, attachment.sessionId, attachment.attachmentId)
                    DesktopThreadVideoTile(
                        attachment = attachment,
                        streamLoader = streamLoader,
                        cache = cache,
                        active = activeVideo == identity,
                        onPlay = { onPlayVideo(identity) },
                        onClose = { onCloseVideo(identity) },
                        modifier = tileModifier,
                    )
                }
                ThreadMediaKind.Audio -> DesktopThreadAudioTile(attachment, streamLoader, cache, tileModifier)
            }
        }
    }
}

/**
 * Shows one image at its attachment's aspect ratio, loading bytes off the composition and offering
 * a retry on failure. A tap hands the loaded bytes to the caller, along with a loader for the
 * original-size image.
 */
@Composable
private fun DesktopThreadImageTile(
    attachment: ThreadMediaAttachment,
    loader: ThreadMediaContentLoader,
    cache: DesktopThreadMediaCache,
    onExpandImage: (DesktopExpandedThreadImage) -> Unit,
    modifier: Modifier,
) {
    // HEIC and HEIF are shown through the server's display copy; everything else by its preview.
    val representation =
        if (attachment.mimeType in THREAD_MEDIA_DISPLAY_REPRESENTATION_MIME_TYPES) {
            ThreadMediaRepresentation.Display
        } else {
            ThreadMediaRepresentation.Preview
        }
    // Raising attempt changes a key of the effect below, which cancels any running load and starts
    // a new one.
    var attempt by remember(attachment.attachmentId) { mutableIntStateOf(0) }
    var loadState by remember(attachment.attachmentId) { mutableStateOf<ThreadMediaLoadState>(ThreadMediaLoadState.Loading) }
    LaunchedEffect(attachment.attachmentId, attempt) {
        // Resetting to Loading lets a retry show progress in place of the earlier failure.
        loadState = ThreadMediaLoadState.Loading
        val bytes = loadThreadImageBytes(attachment, representation, loader, cache)
        loadState = if (bytes == null) ThreadMediaLoadState.Failed else ThreadMediaLoadState.Ready(bytes)
    }
    Box(modifier.aspectRatio(attachment.aspectRatio), contentAlignment = Alignment.Center) {
        when (val state = loadState) {
            ThreadMediaLoadState.Loading -> ComposableSingletonsDesktopThreadMedia.loadingLambda()
            ThreadMediaLoadState.Failed -> DesktopThreadMediaUnavailable(onRetry = { attempt += 1 })
            is ThreadMediaLoadState.Ready -> {
                // The key is built from the same representation as the bytes, so the memory cache
                // entry matches what was loaded.
                val cacheKey = cache.cacheKeyFor(attachment, representation)
                AsyncImage(
                    model = ImageRequest.Builder(PlatformContext.INSTANCE)
                        .data(state.bytes)
                        .memoryCacheKey(cacheKey)
                        .build(),
                    contentDescription = attachment.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable {
                            // The expanded view first gets the preview or display bytes already on
                            // screen. The original is fetched only when the full-size lambda runs,
                            // and that lambda throws instead of returning null, so its caller sees
                            // a failure.
                            onExpandImage(
                                DesktopExpandedThreadImage(
                                    attachmentId = attachment.attachmentId,
                                    title = attachment.title,
                                    bytes = state.bytes,
                                    cacheKey = cacheKey,
                                    fullSize = DesktopExpandedThreadImageFullSize(
                                        cacheKey = cache.cacheKeyFor(attachment, ThreadMediaRepresentation.Original),
                                    ) {
                                        // This goes through the same cache-first path, so an
                                        // original that was downloaded once is read from disk next
                                        // time.
                                        loadThreadImageBytes(attachment, ThreadMediaRepresentation.Original, loader, cache)
                                            ?: error("thread_media_full_size_unavailable")
                                    },
                                ),
                            )
                        },
                )
            }
        }
    }
}

/**
 * Reads the image from the local cache first; a download is written back to it. Null when the
 * image can't be had.
 */
private suspend fun loadThreadImageBytes(
    attachment: ThreadMediaAttachment,
    representation: ThreadMediaRepresentation,
    loader: ThreadMediaContentLoader,
    cache: DesktopThreadMediaCache,
): ByteArray? =
    try {
        // On a cache miss the loader is called, and only a non-null result is written back. If the
        // loader returns null, nothing is cached and null is returned.
        cache.readImageBytes(attachment, representation)
            ?: loader.load(attachment, representation)?.also { bytes -> cache.writeImageBytes(attachment, bytes, representation) }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so a cancelled effect stops instead of being recorded as a
        // failed load.
        throw cancellation
    } catch (_: Exception) {
        // Any other exception, whether from the cache or the loader, becomes null, and the image
        // tile shows that as Failed.
        null
    }

/**
 * Shows a video placeholder that, once the caller marks it active, downloads the video and opens
 * it outside the app, then reports back through onClose.
 */
@Composable
private fun DesktopThreadVideoTile(
    attachment: ThreadMediaAttachment,
    streamLoader: ThreadMediaContentStreamLoader,
    cache: DesktopThreadMediaCache,
    active: Boolean,
    onPlay: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    val openFailed = remember(attachment.attachmentId) { mutableStateOf(false) }
    val openingExternal = remember(attachment.attachmentId) { mutableStateOf(false) }
    // Playing downloads the video into the media cache and hands it to the system player.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // While this flag is set, the tile ignores clicks and shows the opening label.
        openingExternal.value = true
        val file = try {
            cache.prepareVideo(attachment, streamLoader)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            null
        }
        // When no file was produced, the failure is recorded and the tile is enabled again.
        if (file == null) {
            openFailed.value = true
            openingExternal.value = false
        } else {
            // In this branch the opening flag is not cleared here; both flags go to
            // openThreadVideoFallback along with the IO dispatcher.
            openThreadVideoFallback(Dispatchers.IO, file, openFailed, openingExternal)
        }
        // onClose runs in both outcomes so the caller can clear activeVideo. Because the effect is
        // keyed on active, a later play request starts a new run only after that.
        onClose()
    }
    Box(
        modifier
            .aspectRatio(attachment.aspectRatio)
            .background(Color.Black.copy(alpha = 0.78f))
            .clickable(enabled = !openingExternal.value, onClick = onPlay),
        contentAlignment = Alignment.Center,
    ) {
        // The opening label takes precedence over the failure message, which takes precedence over
        // the play icon.
        when {
            openingExternal.value -> Text(
                text = HomeScreenCopy.OPENING_VIDEO_IN_ANOTHER_APP_LABEL,
                color = Color.White,
                style = VxbeDesktopType.interfaceMeta,
            )
            // Retry calls onPlay, the same path as tapping the tile.
            openFailed.value -> DesktopThreadMediaUnavailable(onRetry = onPlay)
            else -> ComposableSingletonsDesktopThreadMedia.playIconLambda()
        }
        // The title sits over the bottom-left corner on a single line in every state.
        Text(
            text = attachment.title,
            modifier = Modifier.align(Alignment.BottomStart).padding(VxbeDesktopSpacing.tight),
            color = Color.White.copy(alpha = 0.86f),
            style = VxbeDesktopType.interfaceMeta,
            maxLines = 1,
        )
    }
}

/**
 * Prepares an audio file through the cache and then shows in-place playback. A failure shows a
 * retry, and anything else shows the loading content.
 */
@Composable
private fun DesktopThreadAudioTile(
    attachment: ThreadMediaAttachment,
    streamLoader: ThreadMediaContentStreamLoader,
    cache: DesktopThreadMediaCache,
    modifier: Modifier,
) {
    var attempt by remember(attachment.attachmentId) { mutableIntStateOf(0) }
    var playableFile by remember(attachment.attachmentId) { mutableStateOf<Path?>(null) }
    var failed by remember(attachment.attachmentId) { mutableStateOf(false) }
    LaunchedEffect(attachment.attachmentId, attempt) {
        // Clearing failed first makes a retry show loading until preparation finishes.
        failed = false
        playableFile = try {
            cache.prepareAudio(attachment, streamLoader)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // Both values are set on failure, so the when below falls through to the unavailable
            // row.
            failed = true
            null
        }
    }
    val file = playableFile
    when {
        // Only the playback branch receives the tile modifier.
        file != null -> DesktopThreadAudioPlayback(attachment = attachment, playableFile = file, modifier = modifier)
        failed -> DesktopThreadMediaUnavailable(onRetry = { attempt += 1 })
        else -> ComposableSingletonsDesktopThreadMedia.loadingLambda()
    }
}

/**
 * Shows the media-unavailable text next to a retry button, and the tile supplies what the retry
 * does.
 */
@Composable
private fun DesktopThreadMediaUnavailable(onRetry: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
    ) {
        Text(
            text = HomeScreenCopy.MEDIA_UNAVAILABLE_LABEL,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = VxbeDesktopType.interfaceMeta,
        )
        VxbeTextButton(onClick = onRetry, content = ComposableSingletonsDesktopThreadMedia.tryAgainLambda)
    }
}

/** Opens a downloaded video in the system's default player; false when that fails. */
internal fun openDesktopThreadVideo(file: Path): Boolean =
    runCatching { Desktop.getDesktop().open(file.toFile()) }.isSuccess

/** The shape every media tile and player in a message is clipped to. */
internal val desktopMediaShape = VxbeDesktopShapes.message
