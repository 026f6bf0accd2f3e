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
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Matching ignores case, makes the scheme optional and stops at whitespace or <>(), so a link
 * wrapped in parentheses ends before ')'.
 */
private const val YOUTUBE_URL_REGEX =
    "(?i)(?:https?://)?(?:(?:www|m|music)\\.)?(?:youtube(?:-nocookie)?\\.com|youtu\\.be)/[^\\s<>()]+"
private val YOUTUBE_URL_PATTERN = Regex(YOUTUBE_URL_REGEX)
private val YOUTUBE_VIDEO_ID_PATTERN = Regex("[A-Za-z0-9_-]{11}")
/**
 * Hosts are compared after lowercasing. youtu.be is handled separately because its id is the first
 * path segment.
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
private const val YOUTUBE_LOADING_LABEL_X = 12
private const val YOUTUBE_LOADING_LABEL_Y = 24
private const val DESKTOP_YOUTUBE_EVENT_READY = 1
private const val DESKTOP_YOUTUBE_EVENT_UNAVAILABLE = 2
private const val DESKTOP_YOUTUBE_CLOSE_TIMEOUT_MILLISECONDS = 10_000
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
    // Schemeless links such as "youtu.be/abcdefghijk" would otherwise parse with no host, so https
    // is assumed.
    val normalized = if ("://" in address) address else "https://$address"
    val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
    if (!uri.scheme.equals("https", true) && !uri.scheme.equals("http", true)) return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    // Blank segments are dropped, so doubled or trailing slashes don't shift the id's position.
    val path = uri.path.orEmpty().split('/').filter(String::isNotBlank)
    val candidate = when {
        host == "youtu.be" -> path.firstOrNull()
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
    // Only an id of exactly 11 characters from letters, digits, '_' and '-' is accepted.
    // "abcdefghijk" passes, while an empty "v=" value or a longer path segment yields null.
    return candidate?.takeIf(YOUTUBE_VIDEO_ID_PATTERN::matches)
}

@Composable
internal fun DesktopYouTubeEmbeds(
    text: String,
    requestedVideoId: String? = null,
    onRequestedVideoConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val videos = remember(text) { youtubeVideosInText(text) }
    // Text without video links adds no empty column.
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
    val activation = remember(videoId) { DesktopYouTubeEmbedActivation() }
    // The retry count is kept per video and starts again at zero when the video changes.
    var retryKey by remember(videoId) { mutableIntStateOf(0) }
    // This runs only when requestedActive changes, and the request is reported consumed right
    // after activating, so it acts once per request.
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
        // The retry key is part of the key, so each retry builds a fresh player instead of reusing
        // the unavailable one.
        val player = remember(videoId, retryKey) { DesktopYouTubePlayer(videoId) }
        val state by player.state.collectAsState()
        Column(verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro)) {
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
    // The player is disposed whenever this view leaves composition, including on retry (new key)
    // and on close.
    DisposableEffect(player) {
        onDispose { player.dispose() }
    }
    SwingPanel(
        factory = { DesktopYouTubeCanvas(player) },
        modifier = modifier,
        update = player::updateBounds,
    )
}

/**
 * Width is capped at 560dp and height follows 16:9, so a full-width frame is 560 by 315dp.
 */
private fun youtubeFrame(modifier: Modifier): Modifier =
    modifier.fillMaxWidth().widthIn(max = 560.dp)
        .aspectRatio(YOUTUBE_VIDEO_ASPECT_RATIO)

/**
 * autoplay=1 starts playback as soon as the player is opened.
 */
internal fun youtubeEmbedUrl(videoId: String): String =
    "https://www.youtube-nocookie.com/embed/$videoId?autoplay=1&rel=0"
