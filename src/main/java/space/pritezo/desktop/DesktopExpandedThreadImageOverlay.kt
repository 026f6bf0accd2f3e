package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.IntSize
import kotlin.coroutines.cancellation.CancellationException

/** Each scroll step zooms by this factor, in or out. */
private const val EXPANDED_IMAGE_ZOOM_STEP = 1.12f

private const val EXPANDED_IMAGE_MAX_SCALE = 4f

/**
 * A conversation image shown over the whole window: scroll zooms, dragging pans while zoomed, 0
 * resets and Escape closes. A full-size copy replaces the preview once it has loaded.
 */
@Composable
internal fun DesktopExpandedThreadImageOverlay(
    image: DesktopExpandedThreadImage,
    onClose: () -> Unit,
) {
    val scale = remember(image.attachmentId) { mutableFloatStateOf(1f) }
    val panOffset = remember(image.attachmentId) { mutableStateOf(Offset.Zero) }
    var viewportSize by remember(image.attachmentId) { mutableStateOf(IntSize.Zero) }
    var shownImage by remember(image) { mutableStateOf(image) }
    val focusRequester = remember { FocusRequester() }
    val reset = remember(scale, panOffset) { DesktopExpandedThreadImageOverlayResetAction(scale, panOffset) }
    LaunchedEffect(image) {
        // A failed full-size load keeps the preview on screen.
        val fullSize = image.fullSize ?: return@LaunchedEffect
        val bytes = try {
            fullSize.load()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            null
        }
        if (bytes != null && bytes.isNotEmpty()) {
            shownImage = image.copy(bytes = bytes, cacheKey = fullSize.cacheKey)
        }
    }
    LaunchedEffect(Unit) { requestComposerFocus(focusRequester) }
    Box(
        modifier = DesktopExpandedThreadImageContent.overlayModifier(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.86f)),
            focusRequester = focusRequester,
            onClose = onClose,
            onReset = reset,
            onScroll = { delta ->
                // Scrolling up (a negative delta) zooms in.
                val factor = if (delta < 0f) EXPANDED_IMAGE_ZOOM_STEP else 1f / EXPANDED_IMAGE_ZOOM_STEP
                scale.floatValue = (scale.floatValue * factor).coerceIn(1f, EXPANDED_IMAGE_MAX_SCALE)
                panOffset.value = desktopClampedImagePan(panOffset.value, scale.floatValue, viewportSize)
            },
        ),
    ) {
        DesktopExpandedThreadImageContent.Render(
            image = shownImage,
            scale = scale.floatValue,
            panOffset = panOffset.value,
            viewportSize = viewportSize,
            moveCursor = PointerIcon.Hand,
            onViewportChange = { viewportSize = it },
            onPanChange = { panOffset.value = it },
            onReset = reset,
            onClose = onClose,
        )
    }
}

/** Back to the whole image: scale 1 and no pan. */
internal fun resetView(
    scale: MutableFloatState,
    panOffset: MutableState<Offset>,
) {
    scale.floatValue = 1f
    panOffset.value = Offset.Zero
}

/**
 * Keeps the zoomed image covering the viewport: it may move by at most half of the size it gained
 * on each axis, so at scale 1 there is no pan at all.
 */
internal fun desktopClampedImagePan(
    pan: Offset,
    scale: Float,
    viewportSize: IntSize,
): Offset {
    val maxX = (viewportSize.width * (scale - 1f) / 2f).coerceAtLeast(0f)
    val maxY = (viewportSize.height * (scale - 1f) / 2f).coerceAtLeast(0f)
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}
