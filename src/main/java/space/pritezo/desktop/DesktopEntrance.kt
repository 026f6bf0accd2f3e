/*
 * Picks which auth panel to show and whether to show a busy indicator from the desktop auth state,
 * and draws the visuals for the moment the workspace arrives. DesktopContinuityCurrent paints a
 * thin rounded track with a soft gradient head sweeping across it. DesktopWorkspaceArrivalOverlay
 * fades in a full-screen cover that blocks input and layers a living-current backdrop, a graded
 * scrim, the brand marks, loading text and that bar. Both composables read
 * desktopAnimationsEnabled once per composition. When it is off, the head stays in a fixed spot
 * and the overlay appears and disappears instantly.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import space.pritezo.app.auth.AuthShellCopy

/**
 * This is an expression `when` with no else branch, so it compiles only while every
 * DesktopAuthState case is listed. A new state has to be given a panel here.
 */
internal fun desktopAuthPanel(state: DesktopAuthState): DesktopAuthPanel = when (state) {
    DesktopAuthState.Loading -> DesktopAuthPanel.Opening
    is DesktopAuthState.ConfigurationMissing -> DesktopAuthPanel.Configuration
    is DesktopAuthState.RestoreUnavailable -> DesktopAuthPanel.Restore
    is DesktopAuthState.SignedOut -> DesktopAuthPanel.Credentials
    is DesktopAuthState.SignedIn -> DesktopAuthPanel.Authenticated
}

/**
 * Loading always counts as busy. RestoreUnavailable and SignedOut are busy only while their own
 * retrying or submitting flag is set. ConfigurationMissing and SignedIn never are.
 */
internal fun desktopAuthWorking(state: DesktopAuthState): Boolean = when (state) {
    DesktopAuthState.Loading -> true
    is DesktopAuthState.RestoreUnavailable -> state.retrying
    is DesktopAuthState.SignedOut -> state.submitting
    is DesktopAuthState.ConfigurationMissing, is DesktopAuthState.SignedIn -> false
}

@Composable
internal fun DesktopContinuityCurrent(
    darkTheme: Boolean,
    modifier: Modifier = Modifier
) {
    // Because remember caches this result, a change to the setting takes effect only when this
    // composable re-enters composition. Keeping the value fixed also keeps the conditional
    // animation call below from switching branches between recompositions.
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    val phase = if (animationsEnabled) {
        val transition = rememberInfiniteTransition(label = "Desktop continuity current")
        // The phase climbs linearly from 0 to 1 over 1,900 ms, then jumps straight back to 0
        // because of RepeatMode.Restart.
        val value by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1_900, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "Desktop continuity current phase"
        )
        value
    } else {
        // Static position of the current when animations are off
        0.56f
    }
    // The track is a faint version of the head color: 14% alpha on the dark theme and 12% on the
    // light one.
    val trackColor = if (darkTheme) {
        VxbeDesktopColors.bronzeGlow.copy(alpha = 0.14f)
    } else {
        VxbeDesktopColors.bronzeDeep.copy(alpha = 0.12f)
    }
    val headColor = if (darkTheme) VxbeDesktopColors.bronzeGlow else VxbeDesktopColors.bronzeDeep
    val echoColor = if (darkTheme) VxbeDesktopColors.bronzeGlow else VxbeDesktopColors.bronzeDeep

    Canvas(modifier = modifier) {
        // A corner radius equal to the full height gives both the track and the head fully rounded
        // ends.
        val radius = CornerRadius(size.height, size.height)
        // The track is 30% of the bar's height, with a minimum of 1 px, and is centred vertically.
        // On a 6 px tall bar it is 1.8 px thick.
        val lineHeight = (size.height * 0.30f).coerceAtLeast(1f)
        drawRoundRect(
            color = trackColor,
            topLeft = Offset(0f, (size.height - lineHeight) / 2f),
            size = Size(size.width, lineHeight),
            cornerRadius = radius
        )

        val headWidth = size.width * 0.28f
        // The head's centre moves from -0.22 to 1.22 times the width, which is a travel of 1.44
        // widths. At phase 0 the gradient spans -0.50w to 0.06w, so it is almost off the left
        // edge. At phase 1 it spans 0.94w to 1.50w. At the static 0.56 phase on a 132 dp bar, the
        // centre sits at about 77 dp.
        val center = -size.width * 0.22f + phase * size.width * 1.44f
        // This fills the whole bar height rather than just the track. Outside the gradient span,
        // the clamped end colours are transparent, so only the head shows.
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    headColor.copy(alpha = 0.18f),
                    headColor.copy(alpha = 0.78f),
                    echoColor.copy(alpha = 0.52f),
                    Color.Transparent
                ),
                startX = center - headWidth,
                endX = center + headWidth
            ),
            topLeft = Offset.Zero,
            size = size,
            cornerRadius = radius
        )
    }
}

@Composable
internal fun DesktopWorkspaceArrivalOverlay(
    visible: Boolean,
    darkTheme: Boolean,
    modifier: Modifier = Modifier
) {
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    // The overlay fades in over 280 ms and out over the slower 420 ms. With animations off, it
    // switches instantly in both directions.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (animationsEnabled) fadeIn(tween(durationMillis = 280)) else EnterTransition.None,
        exit = if (animationsEnabled) fadeOut(tween(durationMillis = 420)) else ExitTransition.None
    ) {
        val canvas = if (darkTheme) VxbeDesktopColors.nightCanvas else VxbeDesktopColors.canvas
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(canvas)
                // Swallows all pointer input while the overlay is shown
                .pointerInput(Unit) {
                    // A single coroutine loops for as long as the Box is composed and consumes
                    // every pointer change. This stops content underneath from reacting to clicks,
                    // and cancelling the coroutine ends the loop.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Box draws its children in order, so the backdrop sits at the bottom, the scrim
            // covers it, and the text column lies on top.
            DesktopLivingCurrent(
                presence = DesktopConversationPresence.CatchingUp,
                darkTheme = darkTheme,
                modifier = Modifier.fillMaxSize()
            )
            // The scrim's alpha rises from 0.18 at the top to 0.72 (dark) or 0.76 (light) at the
            // bottom. This progressively mutes the backdrop toward the bottom of the screen.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = if (darkTheme) {
                                listOf(
                                    VxbeDesktopColors.nightCanvas.copy(alpha = 0.18f),
                                    VxbeDesktopColors.nightCanvas.copy(alpha = 0.46f),
                                    VxbeDesktopColors.nightCanvas.copy(alpha = 0.72f)
                                )
                            } else {
                                listOf(
                                    VxbeDesktopColors.canvas.copy(alpha = 0.18f),
                                    VxbeDesktopColors.canvas.copy(alpha = 0.48f),
                                    VxbeDesktopColors.canvas.copy(alpha = 0.76f)
                                )
                            }
                        )
                    )
            )
            // A polite live region lets accessibility services announce the loading content when
            // the overlay appears, without interrupting speech already in progress.
            Column(
                modifier = Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                VxbeFlowMark(
                    modifier = Modifier.size(58.dp),
                    contentDescription = "VXBE"
                )
                Spacer(modifier = Modifier.height(10.dp))
                VxbeWordmark(
                    modifier = Modifier.width(116.dp),
                    null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.height(24.dp))
                // The heading reuses the shared loading copy, so it matches the text shown
                // elsewhere during loading.
                Text(
                    text = AuthShellCopy.loading.primary,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.height(18.dp))
                // At 3 dp high, the track is about 0.9 dp thick and the head spans 37 dp on either
                // side of its centre.
                DesktopContinuityCurrent(
                    darkTheme = darkTheme,
                    modifier = Modifier
                        .width(132.dp)
                        .height(3.dp)
                )
            }
        }
    }
}
