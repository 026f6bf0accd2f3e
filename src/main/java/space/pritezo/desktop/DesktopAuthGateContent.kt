/*
 * Draws the desktop sign-in gate: a full-window living backdrop under a translucent wash, with a
 * centered column of brand, progress line and state panel on top. Shell receives the auth state, a
 * working flag and a motion object. The motion object supplies separate alphas for the brand and
 * the panel, and one switch that turns every animation on or off. Panel animates between states
 * only when the key from desktopAuthPanel changes, and PanelContent picks the view for each state.
 * The sign-in, cancel, retry and switch-account callbacks pass through unchanged to the views that
 * use them.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

internal object DesktopAuthGateContent {
    /**
     * Box children draw in order, so the backdrop is painted first, the wash over it, and the
     * content column last; reordering them would hide the actions behind the wash.
     */
    @Composable
    fun Shell(
        state: DesktopAuthState,
        working: Boolean,
        motion: DesktopAuthGateMotion,
        onSignIn: () -> Unit,
        onCancelSignIn: () -> Unit,
        onRetryRestore: () -> Unit,
        onUseAnotherAccount: () -> Unit
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(VxbeDesktopColors.authSurface),
            contentAlignment = Alignment.Center
        ) {
            // Calm living backdrop, covered by a translucent wash of the auth
            // surface so the brand and actions stay legible above it.
            DesktopLivingCurrent(
                presence = DesktopConversationPresence.Calm,
                darkTheme = false,
                modifier = Modifier.fillMaxSize()
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(VxbeDesktopColors.authSurface.copy(alpha = 0.78f))
            )

            // widthIn is applied before fillMaxWidth, so the column fills the window only up to
            // 420dp. In a 1000dp window it is 420dp wide and centered; in a 300dp window it takes
            // the full 300dp, with the 28dp side padding taken inside that width.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Brand(motion.brandAlpha)
                // The indicator sits between brand and panel and always keeps its 14dp line, so
                // toggling working never shifts the panel.
                WorkingIndicator(working, motion.animationsEnabled)
                Panel(
                    state = state,
                    panelAlpha = motion.panelAlpha,
                    animationsEnabled = motion.animationsEnabled,
                    onSignIn = onSignIn,
                    onCancelSignIn = onCancelSignIn,
                    onRetryRestore = onRetryRestore,
                    onUseAnotherAccount = onUseAnotherAccount
                )
            }
        }
    }

    @Composable
    private fun Brand(alpha: Float) {
        Column(
            modifier = Modifier.alpha(alpha),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AuthVxbeMark()
            VxbeWordmark(
                contentDescription = "VXBE",
                modifier = Modifier.width(AUTH_WORDMARK_WIDTH)
            )
        }
    }

    @Composable
    private fun WorkingIndicator(
        working: Boolean,
        animationsEnabled: Boolean
    ) {
        // Reserve one stable line and fade only the progress itself, so the
        // actions below never reflow. Instant mode occupies the same geometry.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(14.dp),
            contentAlignment = Alignment.Center
        ) {
            // With animations off, the progress appears and vanishes in a single frame, while the
            // surrounding Box still holds the space.
            AnimatedVisibility(
                visible = working,
                enter = if (animationsEnabled) fadeIn(tween(AUTH_WORKING_ENTER_MILLIS)) else EnterTransition.None,
                exit = if (animationsEnabled) fadeOut(tween(AUTH_WORKING_EXIT_MILLIS)) else ExitTransition.None
            ) {
                // The indicator is the same 14dp as the reserved line, so it fills that line
                // without growing it.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 1.5.dp
                )
            }
        }
    }

    @Composable
    private fun Panel(
        state: DesktopAuthState,
        panelAlpha: Float,
        animationsEnabled: Boolean,
        onSignIn: () -> Unit,
        onCancelSignIn: () -> Unit,
        onRetryRestore: () -> Unit,
        onUseAnotherAccount: () -> Unit
    ) {
        // transitionSpec is remembered by animationsEnabled, so the spec lambda is rebuilt only
        // when that switch flips, not on every state change.
        AnimatedContent(
            targetState = state,
            transitionSpec = remember(animationsEnabled) {
                {
                    if (animationsEnabled) {
                        authPanelEnter() togetherWith authPanelExit()
                    } else {
                        EnterTransition.None togetherWith ExitTransition.None
                    }
                }
            },
            label = "Desktop auth state",
            contentKey = remember { { desktopAuthPanel(it) } }
        ) { displayedState ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(panelAlpha),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PanelContent(
                    state = displayedState,
                    onSignIn = onSignIn,
                    onCancelSignIn = onCancelSignIn,
                    onRetryRestore = onRetryRestore,
                    onUseAnotherAccount = onUseAnotherAccount
                )
            }
        }
    }

    /**
     * The entering panel starts below its resting place by its height divided by
     * AUTH_ENTER_SLIDE_DIVISOR and rises into position. If that divisor were 8, a 200px panel
     * would start 25px low. Its fade waits for the entry delay, so the old panel can start leaving
     * first.
     */
    private fun authPanelEnter() = fadeIn(tween(AUTH_PANEL_FADE_ENTER_MILLIS, delayMillis = AUTH_PANEL_ENTER_DELAY_MILLIS, easing = FastOutSlowInEasing)) +
        slideInVertically(tween(AUTH_PANEL_SLIDE_ENTER_MILLIS, easing = FastOutSlowInEasing)) { it / AUTH_ENTER_SLIDE_DIVISOR }

    /**
     * The negative offset moves the leaving panel upward by its height over
     * AUTH_EXIT_SLIDE_DIVISOR. Both the entering and the leaving panel therefore move up.
     */
    private fun authPanelExit() = fadeOut(tween(AUTH_PANEL_FADE_EXIT_MILLIS)) +
        slideOutVertically(tween(AUTH_PANEL_SLIDE_EXIT_MILLIS)) { -it / AUTH_EXIT_SLIDE_DIVISOR }

    @Composable
    private fun PanelContent(
        state: DesktopAuthState,
        onSignIn: () -> Unit,
        onCancelSignIn: () -> Unit,
        onRetryRestore: () -> Unit,
        onUseAnotherAccount: () -> Unit
    ) {
        // SignedIn yields Unit, so the panel column stays empty and only the brand and indicator
        // remain visible.
        when (state) {
            DesktopAuthState.Loading -> LoadingSignIn()
            is DesktopAuthState.SignedIn -> Unit
            is DesktopAuthState.ConfigurationMissing -> MissingConfiguration()
            is DesktopAuthState.RestoreUnavailable -> RestoreUnavailable(state, onRetryRestore, onUseAnotherAccount)
            is DesktopAuthState.SignedOut -> BrowserSignIn(state, onSignIn, onCancelSignIn)
        }
    }
}
