/*
 * Renders a voice-message attachment on desktop as an inline audio player built on the compose
 * media player's VideoPlayerState. DesktopThreadAudioPlayback first resolves the path against
 * DesktopAppData.threadMediaRoot through canonicalDesktopThreadAudioFile. A null result shows the
 * unavailable card; otherwise the player opens the file paused. An exception while opening, or any
 * error the player reports, sets a remembered failed flag that swaps the controls for that same
 * card. The controls show the title, a play/pause button and a timeline slider over 0 to 1000, fed
 * by the player's sliderPos, which seeks through seekStart and seekFinished.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.kdroidfilter.composemediaplayer.InitialPlayerState
import io.github.kdroidfilter.composemediaplayer.VideoPlayerState
import io.github.kdroidfilter.composemediaplayer.rememberVideoPlayerState
import java.nio.file.Path
import java.util.concurrent.CancellationException
import space.pritezo.app.ui.media.ThreadMediaAttachment

/**
 * Upper bound of the slider's value range, which desktopThreadAudioSliderPosition also clamps to,
 * so the two always agree.
 */
private const val DESKTOP_THREAD_AUDIO_SLIDER_MAX = 1_000f

@Composable
fun DesktopThreadAudioPlayback(
    attachment: ThreadMediaAttachment,
    playableFile: Path,
    modifier: Modifier = Modifier,
) {
    // Keyed on playableFile, so the path is checked once per file rather than on every
    // recomposition, and a new path is checked again.
    val canonicalFile = remember(playableFile) {
        canonicalDesktopThreadAudioFile(playableFile, DesktopAppData.threadMediaRoot)
    }
    if (canonicalFile == null) {
        DesktopThreadAudioUnavailable(attachment = attachment, modifier = modifier)
    } else {
        DesktopThreadAudioPlayer(
            attachment = attachment,
            canonicalFile = canonicalFile,
            modifier = modifier,
        )
    }
}

@Composable
private fun DesktopThreadAudioPlayer(
    attachment: ThreadMediaAttachment,
    canonicalFile: Path,
    modifier: Modifier,
) {
    val playerState = rememberVideoPlayerState()
    // The flag resets when the attachment id or file changes, so a new attachment gets a fresh
    // attempt even though playerState itself is reused.
    var failed by remember(attachment.attachmentId, canonicalFile) { mutableStateOf(false) }
    // The file opens paused, so nothing plays until the button is pressed. The cancellation
    // exception is rethrown so that leaving composition, or a change of file, cancels the effect
    // normally instead of being recorded as a failure.
    LaunchedEffect(playerState, canonicalFile) {
        try {
            playerState.openUri(canonicalFile.toString(), InitialPlayerState.PAUSE)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            failed = true
        }
    }
    // The failure is written from an effect keyed on the error rather than directly during
    // composition. Once set, it stays set until the keys on the failed flag change.
    playerState.error?.let { playerError ->
        LaunchedEffect(playerError) { failed = true }
    }
    if (failed) {
        DesktopThreadAudioUnavailable(attachment = attachment, modifier = modifier)
    } else {
        DesktopThreadAudioControls(attachment, playerState, modifier)
    }
}

@Composable
private fun DesktopThreadAudioControls(
    attachment: ThreadMediaAttachment,
    playerState: VideoPlayerState,
    modifier: Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = desktopMediaShape,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    Icons.Rounded.GraphicEq,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Text(
                    text = attachment.title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                )
                DesktopThreadAudioPlayButton(playerState)
            }
            DesktopThreadAudioTimeline(playerState)
        }
    }
}

@Composable
private fun DesktopThreadAudioPlayButton(playerState: VideoPlayerState) {
    val isPlaying = playerState.isPlaying
    // The lambda is rebuilt whenever isPlaying changes, so a click toggles based on the state seen
    // at the last composition.
    val onClick = remember(isPlaying, playerState) {
        { if (isPlaying) playerState.pause() else playerState.play() }
    }
    // Clicks are disabled until media is loaded, which prevents play or pause on a player with
    // nothing open.
    IconButton(
        onClick = onClick,
        enabled = playerState.hasMedia && !playerState.isLoading,
    ) {
        Icon(
            imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            contentDescription = if (isPlaying) "Pause voice message" else "Play voice message",
        )
    }
}

@Composable
private fun DesktopThreadAudioTimeline(playerState: VideoPlayerState) {
    // While the player is still loading or has no media, a text placeholder stands in for the
    // slider and times.
    if (playerState.isLoading || !playerState.hasMedia) {
        Text("Loading voice message", style = MaterialTheme.typography.bodySmall)
        return
    }
    val sliderPosition = desktopThreadAudioSliderPosition(playerState.duration, playerState.sliderPos)
    // Null means the duration is unknown, so only a plain label is shown, without a slider or
    // elapsed time.
    if (sliderPosition == null) {
        Text("Voice message", style = MaterialTheme.typography.bodySmall)
        return
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each drag step calls seekStart with the new value, and releasing the thumb calls
        // seekFinished to commit the seek.
        Slider(
            value = sliderPosition,
            onValueChange = playerState::seekStart,
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Voice message position" },
            valueRange = 0f..DESKTOP_THREAD_AUDIO_SLIDER_MAX,
            onValueChangeFinished = playerState::seekFinished,
        )
        Text(
            "${playerState.positionText} / ${playerState.durationText}",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The same fallback card serves both a rejected path and a playback failure.
 */
@Composable
private fun DesktopThreadAudioUnavailable(
    attachment: ThreadMediaAttachment,
    modifier: Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = desktopMediaShape,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Rounded.GraphicEq, contentDescription = null)
            Column {
                Text(attachment.title, style = MaterialTheme.typography.labelLarge)
                Text("Voice message unavailable", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// Only canonical media files under the root that carry an .mp3 extension are playable.
fun canonicalDesktopThreadAudioFile(file: Path, root: Path): Path? =
    canonicalDesktopThreadMediaFile(file, root)?.takeIf { canonical ->
        canonical.fileName.toString().endsWith(".mp3", ignoreCase = true)
    }

// Returns null when the duration is unknown; otherwise the slider position clamped to the slider range.
fun desktopThreadAudioSliderPosition(duration: Double, sliderPosition: Float): Float? =
    when {
        // A duration of NaN, an infinite one or 0.0 gives null. With a duration of 12.5, a
        // sliderPos of NaN gives 0f, 1200f is clamped to 1000f and -5f becomes 0f.
        !duration.isFinite() || duration <= 0.0 -> null
        !sliderPosition.isFinite() -> 0f
        else -> sliderPosition.coerceIn(0f, DESKTOP_THREAD_AUDIO_SLIDER_MAX)
    }
