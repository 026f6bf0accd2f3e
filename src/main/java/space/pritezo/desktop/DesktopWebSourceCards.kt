/*
 * Lays out a message's web sources as an overlapping, tilted fan of fixed-size link cards, and
 * brings the hovered or focused card to the front. DesktopWebSourceCards measures the available
 * width and spreads the cards across it. For each card it calls sourceCardPose twice: once with no
 * front card, to fix the layout slot, and once with the current front index, to get the animated
 * target. Each card reports hover or focus through a callback that sets the shared front index,
 * and that re-poses every card. Previews come from an optional loader in a composition local, and
 * the card face falls back to the site's domain when no preview arrives.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.net.URI
import kotlin.math.abs
import space.pritezo.app.data.BuddyMessageWebSourceModel

// null (absent) keeps a source card on its no-preview fallback.
internal val LocalDesktopLinkPreviewLoader = staticCompositionLocalOf<DesktopLinkPreviewLoader?> { null }

/**
 * Fixed card size; the image band takes 124 of the 188 dp height, leaving the rest for the title
 * and meta text.
 */
private val SourceCardWidth = 236.dp
private val SourceCardImageHeight = 124.dp
private val SourceCardHeight = 188.dp
private val SourceCardShape = RoundedCornerShape(10.dp)

// Rest state: the stack leans into the thread; the hovered card turns to face it flat.
private val SourceFanStagger = 10.dp
/**
 * Receded cards shift this far away from the front card, and may overhang the fan's edges by the
 * same amount.
 */
private val SourceFanPush = 26.dp
/**
 * Lower and upper bounds on the horizontal step between cards; the upper bound is 0.66 of the card
 * width, about 155.76 dp.
 */
private val SourceFanMinimumStep = 28.dp
private const val SOURCE_FAN_STEP_FRACTION = 0.66f
private const val REST_SCALE = 0.88f
private const val RECEDED_SCALE = 0.82f
private const val RECEDED_ALPHA = 0.55f
private const val REST_TILT_Y_DEGREES = -20f
private const val REST_TILT_X_DEGREES = 7f
private const val REST_TURN_SPREAD_DEGREES = 5f
private const val SINGLE_REST_TURN_DEGREES = -3f
/**
 * Receded blur in dp, converted to pixels per frame; below VISIBLE_BLUR_PX the blur is skipped
 * altogether.
 */
private const val RECEDED_BLUR_DP = 7f
private const val CAMERA_DISTANCE_DENSITY = 8f
private const val VISIBLE_BLUR_PX = 0.5f

// Web sources as a small fan of cards.
@Composable
fun DesktopWebSourceCards(
    sources: List<BuddyMessageWebSourceModel>,
    onOpenWebLink: (String) -> Unit,
    autoLoadPreviews: Boolean,
    modifier: Modifier = Modifier,
) {
    // With no sources, nothing is composed at all, not even the fan's box.
    if (sources.isEmpty()) return
    val animationsEnabled = rememberDesktopAnimationsEnabled()
    // The front card resets when the source list changes.
    var frontIndex by remember(sources) { mutableStateOf<Int?>(null) }
    // fanHeight example: for three or more cards, 188 + 10 × 2 = 208 dp plus two tight gaps,
    // because the vertical stagger stops after the third card.
    val cardCount = sources.size
    // Tall enough for a card plus up to two stagger steps.
    val fanHeight = SourceCardHeight +
        SourceFanStagger * (cardCount - 1).coerceAtMost(2) + VxbeDesktopSpacing.tight * 2
    BoxWithConstraints(modifier = modifier.fillMaxWidth().height(fanHeight)) {
        // Step example: maxWidth 600 dp with 3 cards gives (600 − 236) / 2 = 182, capped to
        // 155.76. maxWidth 300 dp with 4 cards gives 64 / 3 ≈ 21.3, raised to 28, so the cards
        // would overrun and rely on maxSlotX clamping.
        val cardSpacing = if (cardCount == 1) {
            0.dp
        } else {
            ((maxWidth - SourceCardWidth) / (cardCount - 1))
                .coerceAtMost(SourceCardWidth * SOURCE_FAN_STEP_FRACTION)
                .coerceAtLeast(SourceFanMinimumStep)
        }
        // Rightmost x that keeps a card inside the box. In the 300 dp example it is 64, so card
        // 3's x of 3 × 28 = 84 is clamped to 64.
        val maxSlotX = (maxWidth - SourceCardWidth).coerceAtLeast(0.dp)
        sources.forEachIndexed { index, source ->
            val rest = sourceCardPose(index, cardCount, null, cardSpacing, maxSlotX)
            // Keyed by URL so each card keeps its own state when the list changes.
            key(source.url) {
                // Fixed layout slot at the resting pose: animation transforms are
                // applied above as translations from it.
                val slot = DpOffset(rest.x, rest.y)
                // The same index and spacing as rest, but with frontIndex; when no card is in
                // front, pose equals rest and the card has no translation.
                val pose = sourceCardPose(index, cardCount, frontIndex, cardSpacing, maxSlotX)
                // onFrontChange sets this index on gaining hover or focus. On losing it, the index
                // is cleared only if this card is still the front, so a card that stops being
                // hovered after another has taken the front leaves that newer front alone.
                DesktopWebSourceCard(
                    source = source,
                    slot = slot,
                    pose = pose,
                    animationsEnabled = animationsEnabled,
                    autoLoadPreview = autoLoadPreviews,
                    onFrontChange = { front -> frontIndex = if (front) index else frontIndex.takeIf { it != index } },
                    onOpen = { onOpenWebLink(source.url) },
                )
            }
        }
    }
}

// Rest fan leans into the thread; the front card lies flat facing the viewer
// while the others shrink, drift out of its way, fade and blur.
fun sourceCardPose(
    index: Int,
    count: Int,
    frontIndex: Int?,
    step: Dp,
    maxX: Dp,
): SourceCardPose {
    // x grows with the step but is clamped to maxX, so several trailing cards can pile up at the
    // right edge.
    val x = (step * index).coerceAtMost(maxX)
    val y = SourceFanStagger * index.coerceAtMost(2)
    // Rest turn spreads evenly from −5° to +5° across the cards. With 3 cards, index 0 gets −5,
    // index 1 gets 0 and index 2 gets +5; a lone card gets −3°.
    val restTurn = if (count == 1) {
        SINGLE_REST_TURN_DEGREES
    } else {
        -REST_TURN_SPREAD_DEGREES + 2 * REST_TURN_SPREAD_DEGREES * index / (count - 1)
    }
    // Layer example for 4 cards with front 1: the front card gets 5; cards 0 and 2 get 4 − 1 = 3;
    // card 3 gets 4 − 2 = 2. At rest, the layer is just the index, so later cards draw over
    // earlier ones.
    return when (frontIndex) {
        null -> SourceCardPose(x, y, REST_SCALE, REST_TILT_X_DEGREES, REST_TILT_Y_DEGREES, restTurn, 1f, 0f, index.toFloat())
        index -> SourceCardPose(x, 0.dp, 1f, 0f, 0f, 0f, 1f, 0f, count + 1f, inFront = true)
        else -> {
            // Cards before the front move left and cards after it move right. Card 0 at x = 0
            // moves to −26 dp, which is exactly the lower clamp.
            val push = if (index < frontIndex) -1 else 1
            val pushedX = (x + SourceFanPush * push).coerceIn(-SourceFanPush, maxX + SourceFanPush)
            // z-order mirrors the stack: neighbours of the front card stay above far ones.
            SourceCardPose(pushedX, y, RECEDED_SCALE, REST_TILT_X_DEGREES, REST_TILT_Y_DEGREES, restTurn, RECEDED_ALPHA, RECEDED_BLUR_DP, count - abs(index - frontIndex).toFloat())
        }
    }
}

/**
 * Draws one card at its fixed slot and animates every pose property toward the target, so a change
 * of front eases in rather than jumping. Hover and focus on this card feed both the fan's front
 * index and the preview request.
 */
@Composable
private fun DesktopWebSourceCard(
    source: BuddyMessageWebSourceModel,
    slot: DpOffset,
    pose: SourceCardPose,
    animationsEnabled: Boolean,
    autoLoadPreview: Boolean,
    onFrontChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    // A generic helper, so that the Dp and Float animations all share one settle spec that follows
    // the animations-enabled flag.
    fun <T> spec(): FiniteAnimationSpec<T> = DesktopMotion.layerSettle(animationsEnabled)

    // hoverable and clickable share this source, so hover and keyboard focus both reach the two
    // flags below.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // rememberUpdatedState keeps the fan's current reporter live without
    // restarting this effect (which tracks only the interaction flags).
    val currentOnFrontChange by rememberUpdatedState(onFrontChange)
    // Also runs on first composition with both flags false; that call leaves the front index alone
    // unless it already names this card.
    LaunchedEffect(hovered, focused) { currentOnFrontChange(hovered || focused) }
    // A preview loads once the card is hovered or focused, or right away when
    // auto-loading is on. Remembered per URL.
    var previewRequested by remember(source.url) { mutableStateOf(autoLoadPreview) }
    // previewRequested is only ever set to true here, so once a card has asked for its preview it
    // keeps asking, even after the hover ends.
    LaunchedEffect(autoLoadPreview, hovered, focused) {
        if (autoLoadPreview || hovered || focused) previewRequested = true
    }
    val x by animateDpAsState(pose.x, spec(), label = "Source card x")
    val y by animateDpAsState(pose.y, spec(), label = "Source card y")
    val scale by animateFloatAsState(pose.scale, spec(), label = "Source card scale")
    val tiltX by animateFloatAsState(pose.tiltX, spec(), label = "Source card tilt x")
    val tiltY by animateFloatAsState(pose.tiltY, spec(), label = "Source card tilt y")
    val turn by animateFloatAsState(pose.turn, spec(), label = "Source card turn")
    val cardAlpha by animateFloatAsState(pose.alpha, spec(), label = "Source card alpha")
    val blurDp by animateFloatAsState(pose.blurDp, spec(), label = "Source card blur")
    // Picks the lift from the target pose's blur, not from the animated blur: 14 dp in front, 0 dp
    // when receded, and 4 dp at rest.
    val elevation by animateDpAsState(
        when {
            pose.inFront -> 14.dp
            pose.blurDp > 0f -> 0.dp
            else -> 4.dp
        },
        spec(),
        label = "Source card lift",
    )
    val previewLoader = LocalDesktopLinkPreviewLoader.current
    // Starts as null and reruns whenever the URL, the loader or the request flag changes; nothing
    // is fetched until a preview has been requested and a loader is present.
    val preview by produceState<DesktopLinkPreview?>(null, source.url, previewLoader, previewRequested) {
        if (previewRequested) value = previewLoader?.preview(source.url)
    }
    val domain = remember(source.url) { desktopWebSourceDomain(source.url) }
    // The title falls back from the preview's title, to the source's own title, to the bare
    // domain.
    val title = preview?.title ?: source.title ?: domain
    // Only this outer box takes the slot offset and the pointer input; the face inside moves only
    // through its graphics layer.
    Box(
        modifier = Modifier
            // Each card owns its stack layer from the pose: the front card draws above the rest.
            .zIndex(pose.layer)
            .offset { IntOffset(slot.x.roundToPx(), (slot.y + VxbeDesktopSpacing.tight).roundToPx()) }
            .size(SourceCardWidth, SourceCardHeight)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = "Open this page",
                role = Role.Button,
                onClick = onOpen,
            ),
    ) {
        DesktopWebSourceCardFace(
            preview = preview,
            title = title,
            domain = domain,
            modifier = Modifier.graphicsLayer {
                // Animated pose, relative to the fixed slot.
                translationX = (x - slot.x).toPx()
                // Example: for index 2 brought to the front, the slot y is 20 dp and the target y
                // is 0, so translationY eases to −20 dp and the card rises into line.
                translationY = (y - slot.y).toPx()
                scaleX = scale
                scaleY = scale
                rotationX = tiltX
                rotationY = tiltY
                rotationZ = turn
                alpha = cardAlpha
                // Project through a virtual lens so Y turns read as depth.
                cameraDistance = CAMERA_DISTANCE_DENSITY * density
                shadowElevation = elevation.toPx()
                shape = SourceCardShape
                clip = true
                val blurPx = blurDp.dp.toPx()
                // The decal edge keeps the blur from smearing past the card's edges. Example: 7 dp
                // at density 2 gives a 14 px radius.
                renderEffect = if (blurPx > VISIBLE_BLUR_PX) {
                    BlurEffect(radiusX = blurPx, radiusY = blurPx, edgeTreatment = TileMode.Decal)
                } else {
                    null
                }
            },
        )
    }
}

// Card face: preview image or site name on top, then title and domain.
@Composable
private fun DesktopWebSourceCardFace(preview: DesktopLinkPreview?, title: String, domain: String, modifier: Modifier) {
    // The border uses the same rounded shape as the layer clip, so the outline follows the clipped
    // corners.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .border(VxbeDesktopSpacing.hairline, MaterialTheme.colorScheme.outlineVariant, SourceCardShape),
    ) {
        // Only the top corners are rounded here, matching the card shape above the text area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(SourceCardImageHeight)
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // A preview image is cropped to fill the whole 236 × 124 dp band.
            val image = preview?.image
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // No preview to show: the site name stands where its picture would.
                Text(
                    text = preview?.siteName ?: domain,
                    modifier = Modifier.padding(horizontal = VxbeDesktopSpacing.comfortable),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        // The text area takes whatever height is left below the 124 dp image band.
        Column(
            modifier = Modifier.padding(horizontal = VxbeDesktopSpacing.controlInset, vertical = VxbeDesktopSpacing.tight + 2.dp),
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = VxbeDesktopType.interfaceBody.copy(fontWeight = FontWeight.Medium),
            )
            // Domain alone when there is no description, otherwise "domain · description", cut to
            // one line.
            Text(
                text = listOfNotNull(domain, preview?.description).joinToString(" · "),
                modifier = Modifier.padding(top = VxbeDesktopSpacing.micro / 2),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = VxbeDesktopType.interfaceMeta,
            )
        }
    }
}

fun desktopWebSourceDomain(url: String): String {
    // A URL that fails to parse, or that parses with no host (as an opaque URI does), comes back
    // unchanged as the display text.
    val host = runCatching { URI(url).host }.getOrNull()?.removePrefix("www.")
    return host?.takeIf { it.isNotBlank() } ?: url
}
