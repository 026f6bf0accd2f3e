/*
 * Shows a full-window image viewer with zoom, pan and close controls, but holds none of that state
 * itself: the caller owns scale, pan offset and viewport size and gets every change back through
 * callbacks. overlayModifier maps Escape, the zero key and wheel scrolling to onClose, onReset and
 * onScroll. Its key handling only fires while this node has focus, so the caller must request
 * focus through the same FocusRequester. Render layers the zoomable image viewport under the
 * top-right controls, and the viewport reports its size for pan clamping.
 */
package space.pritezo.desktop

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.PlatformContext
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import kotlin.math.roundToInt

internal object DesktopExpandedThreadImageContent {
    /**
     * focusRequester comes before focusable so the requester targets this node, and
     * onPreviewKeyEvent sees keys before any child does; the opt-in is needed for onPointerEvent.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun overlayModifier(
        modifier: Modifier,
        focusRequester: FocusRequester,
        onClose: () -> Unit,
        onReset: () -> Unit,
        onScroll: (Float) -> Unit,
    ): Modifier = modifier
        .focusRequester(focusRequester)
        .focusable()
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) {
                // Key-up events are left unhandled so each press acts once, on key-down.
                false
            } else if (event.key == Key.Escape) {
                onClose()
                // Returning true consumes the key, so nothing deeper in the tree also reacts to
                // it.
                true
            } else if (event.key == Key.Zero) {
                onReset()
                true
            } else {
                // Every other key returns false and keeps propagating.
                false
            }
        }
        .onPointerEvent(PointerEventType.Scroll) { event ->
            val scrollDelta = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            if (scrollDelta != 0f) {
                onScroll(scrollDelta)
                // Consuming every change stops enclosing scrollables from also handling the wheel;
                // zero deltas are left unconsumed.
                event.changes.forEach { it.consume() }
            }
        }

    @Composable
    fun Render(
        image: DesktopExpandedThreadImage,
        scale: Float,
        panOffset: Offset,
        viewportSize: IntSize,
        moveCursor: PointerIcon,
        onViewportChange: (IntSize) -> Unit,
        onPanChange: (Offset) -> Unit,
        onReset: () -> Unit,
        onClose: () -> Unit,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            ImageViewport(
                image = image,
                scale = scale,
                panOffset = panOffset,
                viewportSize = viewportSize,
                moveCursor = moveCursor,
                onViewportChange = onViewportChange,
                onPanChange = onPanChange,
            )
            Controls(
                scale = scale,
                panOffset = panOffset,
                onReset = onReset,
                onClose = onClose,
            )
        }
    }

    @Composable
    private fun ImageViewport(
        image: DesktopExpandedThreadImage,
        scale: Float,
        panOffset: Offset,
        viewportSize: IntSize,
        moveCursor: PointerIcon,
        onViewportChange: (IntSize) -> Unit,
        onPanChange: (Offset) -> Unit,
    ) {
        // The gesture coroutine outlives recompositions, so it reads the current pan through this
        // state rather than a captured copy.
        val latestPanOffset = rememberUpdatedState(panOffset)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 72.dp)
                .clipToBounds()
                .onSizeChanged(onViewportChange),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = ImageRequest.Builder(PlatformContext.INSTANCE)
                    .data(image.bytes)
                    .memoryCacheKey(image.cacheKey)
                    .build(),
                contentDescription = image.title,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerHoverIcon(moveCursor)
                    .pointerInput(image.attachmentId, scale, viewportSize) {
                        var dragPan = latestPanOffset.value
                        detectDragGestures(
                            onDragStart = { dragPan = latestPanOffset.value },
                        ) { change, dragAmount ->
                            if (scale > 1f) {
                                change.consume()
                                // The pan is accumulated locally and clamped on every step instead
                                // of waiting for recomposition, so rapid drag events are not lost
                                // and the running value never leaves the clamped range.
                                dragPan = desktopClampedImagePan(
                                    dragPan + dragAmount,
                                    scale,
                                    viewportSize,
                                )
                                onPanChange(dragPan)
                            }
                        }
                    }
                    .graphicsLayer {
                        // Scaling uses the layer's default centre origin, and the translation is
                        // applied in pixels without being multiplied by scale.
                        scaleX = scale
                        scaleY = scale
                        translationX = panOffset.x
                        translationY = panOffset.y
                    },
                contentScale = ContentScale.Fit,
            )
        }
    }

    @Composable
    private fun BoxScope.Controls(
        scale: Float,
        panOffset: Offset,
        onReset: () -> Unit,
        onClose: () -> Unit,
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = Color.Black.copy(alpha = 0.52f),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "${(scale * 100).roundToInt()}%",
                        modifier = Modifier.padding(start = 12.dp),
                        color = Color.White.copy(alpha = 0.82f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    VxbeTextButton(
                        onClick = onReset,
                        enabled = scale != 1f || panOffset != Offset.Zero,
                    ) {
                        Text("Reset")
                    }
                }
            }
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = Color.Black.copy(alpha = 0.52f),
            ) {
                IconButton(onClick = onClose) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Close image",
                        tint = Color.White.copy(alpha = 0.88f),
                    )
                }
            }
        }
    }
}
