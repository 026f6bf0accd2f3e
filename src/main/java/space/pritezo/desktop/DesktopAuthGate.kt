/*
 * Draws the sign-in gate shown before the desktop app opens, and draws nothing once the state is
 * SignedIn. DesktopAuthGate works out a single working flag from the state and passes it both to
 * the motion helper and to the themed shell, so the dimming and the shell content follow the same
 * flag. rememberDesktopAuthGateMotion turns a one-time entrance flag and the working flag into
 * alpha values for the brand and the panel. The smaller composables below draw the panel bodies
 * for each signed-out state and send user actions back to the caller's callbacks.
 */
package space.pritezo.desktop

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import space.pritezo.app.auth.AuthShellCopy

internal const val AUTH_ENTER_SLIDE_DIVISOR = 14
internal const val AUTH_EXIT_SLIDE_DIVISOR = 18
internal const val AUTH_WORKING_ENTER_MILLIS = 220
internal const val AUTH_WORKING_EXIT_MILLIS = 180
internal const val AUTH_PANEL_FADE_ENTER_MILLIS = 300
internal const val AUTH_PANEL_ENTER_DELAY_MILLIS = 70
internal const val AUTH_PANEL_SLIDE_ENTER_MILLIS = 360
internal const val AUTH_PANEL_FADE_EXIT_MILLIS = 160
internal const val AUTH_PANEL_SLIDE_EXIT_MILLIS = 210
private val AUTH_MARK_SIZE = 88.dp
/**
 * Twice the mark size, so the wordmark is 176.dp wide.
 */
internal val AUTH_WORDMARK_WIDTH = AUTH_MARK_SIZE * 2

@Composable
fun DesktopAuthGate(
    state: DesktopAuthState,
    onSignIn: () -> Unit,
    onCancelSignIn: () -> Unit,
    onRetryRestore: () -> Unit,
    onUseAnotherAccount: () -> Unit,
) {
    // Returning early takes the whole gate out of composition, so its remembered motion state is
    // dropped once sign-in succeeds.
    if (state is DesktopAuthState.SignedIn) return
    val working = desktopAuthWorking(state)
    val motion = rememberDesktopAuthGateMotion(working)
    VxbeDesktopTheme(false) {
        DesktopAuthGateContent.Shell(
            state = state,
            working = working,
            motion = motion,
            onSignIn = onSignIn,
            onCancelSignIn = onCancelSignIn,
            onRetryRestore = onRetryRestore,
            onUseAnotherAccount = onUseAnotherAccount,
        )
    }
}

@Composable
private fun rememberDesktopAuthGateMotion(working: Boolean): DesktopAuthGateMotion {
    // This is read only once for as long as the gate stays composed, so a later change to the
    // setting does not affect entrances that are already running.
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    var entered by remember { mutableStateOf(false) }
    // entered starts false and is set to true after the first composition, so both entrance
    // animations run from 0 to 1 rather than starting fully shown.
    LaunchedEffect(Unit) { entered = true }

    val brandAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = if (animationsEnabled) {
            tween(
                durationMillis = 460,
                delayMillis = 40,
                easing = FastOutSlowInEasing,
            )
        } else {
            snap()
        },
        label = "Desktop auth brand entrance",
    )
    // The 130 ms delay, against 40 ms for the brand, makes the panel fade in after the brand.
    val panelEntranceAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = if (animationsEnabled) {
            tween(
                durationMillis = 420,
                delayMillis = 130,
                easing = FastOutSlowInEasing,
            )
        } else {
            snap()
        },
        label = "Desktop auth panel entrance",
    )
    // While work is in progress the panel dims to 86% and then returns to full opacity, and it
    // changes only when the working flag flips.
    val panelWorkingAlpha by animateFloatAsState(
        targetValue = if (working) 0.86f else 1f,
        animationSpec = if (animationsEnabled) {
            tween(durationMillis = 220)
        } else {
            snap()
        },
        label = "Desktop auth working emphasis",
    )

    // The two panel alphas are multiplied, so the entrance and the dimming can overlap. For
    // example, halfway through the entrance (0.5) with the panel dimmed for work (0.86) the panel
    // shows at 0.43.
    return DesktopAuthGateMotion(
        animationsEnabled = animationsEnabled,
        brandAlpha = brandAlpha,
        panelAlpha = panelEntranceAlpha * panelWorkingAlpha,
    )
}

@Composable
internal fun AuthVxbeMark() {
    VxbeFlowMark(
        modifier = Modifier.size(AUTH_MARK_SIZE),
        contentDescription = "VXBE",
    )
}

@Composable
internal fun LoadingSignIn() {
    Text(
        text = AuthShellCopy.loading.primary,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
internal fun MissingConfiguration() {
    Icon(
        imageVector = Icons.Rounded.Lock,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
    Text(
        text = AuthShellCopy.missingConfig.primary,
        style = MaterialTheme.typography.titleMedium,
    )
    // secondary is nullable, and orEmpty turns a missing line into an empty Text rather than a
    // null.
    Text(
        text = AuthShellCopy.missingConfig.secondary.orEmpty(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun RestoreUnavailable(
    state: DesktopAuthState.RestoreUnavailable,
    onRetry: () -> Unit,
    onUseAnotherAccount: () -> Unit,
) {
    Text(
        text = "Signing you back in didn't work.",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = state.message,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(2.dp))
    // Both buttons are disabled while a retry is running, so a second retry cannot start and the
    // user cannot switch accounts in the middle of one.
    VxbeButton(
        onClick = onRetry,
        enabled = !state.retrying,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The spinner takes the label's place inside the same full-width button, so the layout
        // keeps its size.
        if (state.retrying) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text("Try again")
        }
    }
    VxbeOutlinedButton(
        onClick = onUseAnotherAccount,
        enabled = !state.retrying,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Sign in with another account")
    }
}

@Composable
internal fun BrowserSignIn(
    state: DesktopAuthState.SignedOut,
    onSignIn: () -> Unit,
    onCancelSignIn: () -> Unit,
) {
    val signInFocus = remember { FocusRequester() }
    // Move focus to the sign-in button whenever no browser sign-in is pending.
    LaunchedEffect(state.submitting) {
        if (!state.submitting) signInFocus.requestFocus()
    }
    Text(
        text = AuthShellCopy.signedOut.signInTitle,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = "Sign in or create your account in your browser, with the same options as app.example.",
        style = MaterialTheme.typography.bodyMedium,
    )
    // The message line appears only when the state carries one.
    state.message?.let { message ->
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // While a browser sign-in is pending, only the cancel button is composed. The focused sign-in
    // button comes back when submitting turns false, and at that point the effect above asks for
    // focus on it again.
    if (state.submitting) {
        Text("Finish signing in in your browser. VXBE will continue here.")
        VxbeOutlinedButton(
            onClick = onCancelSignIn,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Cancel browser sign-in")
        }
    } else {
        VxbeButton(
            onClick = onSignIn,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(signInFocus),
        ) {
            Text("Continue in browser")
        }
    }
}
