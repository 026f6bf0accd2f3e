/*
 * Draws a custom title bar for a Compose Desktop window: a full-width row with a drag area on the
 * left and minimize, maximize/restore and close buttons on the right, with a faint divider below.
 * The buttons change the caller's WindowState directly. Closing is handed back to the caller
 * through onClose. The compact flag only fades the brand in the drag area in or out. Each
 * composable reads desktopAnimationsEnabled once and uses instant transitions instead of tweens
 * when it returns false.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CropSquare
import androidx.compose.material.icons.rounded.FilterNone
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/**
 * This height also sets each control button's square size, so the buttons fill the bar's height.
 */
private val DesktopTitleBarHeight = 40.dp
/**
 * Fade durations are in milliseconds; the brand fades in more slowly than it fades out.
 */
private const val WINDOW_BRAND_ENTER_DURATION_MILLIS = 240
private const val WINDOW_BRAND_EXIT_DURATION_MILLIS = 180
/**
 * Each string is used both as the icon's content description and as the button's click label.
 */
private const val MINIMIZE_WINDOW_DESCRIPTION = "Minimize window"
private const val MAXIMIZE_WINDOW_DESCRIPTION = "Maximize window"
private const val RESTORE_WINDOW_DESCRIPTION = "Restore window"
private const val CLOSE_WINDOW_DESCRIPTION = "Close window"

@Composable
internal fun FrameWindowScope.DesktopWindowTitleBar(
    state: WindowState,
    compact: Boolean,
    onClose: () -> Unit
) {
    // remember keeps the first result for as long as this bar stays in composition, so a later
    // change in what desktopAnimationsEnabled returns is not picked up here.
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    Column {
        // size comes after fillMaxWidth, so the width is already fixed to the full available width
        // and only the 40.dp height takes effect.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .size(DesktopTitleBarHeight),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the drag area all the width left after the fixed-size buttons, so
            // any empty part of the bar can drag the window.
            DesktopWindowBrandDragArea(
                compact = compact,
                animationsEnabled = animationsEnabled,
                modifier = Modifier.weight(1f)
            )
            DesktopWindowControls(
                state = state,
                onClose = onClose
            )
        }
        // The divider uses the outline variant color at 30% alpha.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.30f)
        )
    }
}

// Lets the window be dragged by its title bar; the brand only shows in compact mode.
@Composable
private fun FrameWindowScope.DesktopWindowBrandDragArea(
    compact: Boolean,
    animationsEnabled: Boolean,
    modifier: Modifier
) {
    // fillMaxHeight makes the drag target cover the bar's full height, not just the brand's
    // height.
    WindowDraggableArea(modifier = modifier.fillMaxHeight()) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When compact turns false, the brand leaves after its exit fade, but the drag area
            // stays in place.
            AnimatedVisibility(
                visible = compact,
                enter = if (animationsEnabled) {
                    fadeIn(animationSpec = tween(WINDOW_BRAND_ENTER_DURATION_MILLIS))
                } else {
                    // With no transition, the brand appears and disappears at once.
                    EnterTransition.None
                },
                exit = if (animationsEnabled) {
                    fadeOut(animationSpec = tween(WINDOW_BRAND_EXIT_DURATION_MILLIS))
                } else {
                    ExitTransition.None
                }
            ) {
                DesktopWindowBrand()
            }
        }
    }
}

// The flow mark and wordmark shown in the title bar while the navigation rail is compact.
@Composable
private fun DesktopWindowBrand() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        verticalAlignment = Alignment.CenterVertically
    ) {
        VxbeFlowMark(modifier = Modifier.size(18.dp), contentDescription = "VXBE")
        VxbeWordmark(modifier = Modifier.height(12.dp))
    }
}

@Composable
private fun DesktopWindowControls(
    state: WindowState,
    onClose: () -> Unit
) {
    // Minimizing only sets the flag on WindowState; the window reacts to that state change.
    WindowControlButton(
        icon = Icons.Rounded.Remove,
        contentDescription = MINIMIZE_WINDOW_DESCRIPTION,
        onClick = { state.isMinimized = true }
    )
    // The icon, the label and the click action all test the same placement. When Maximized, the
    // button shows FilterNone, says "Restore window" and sets Floating. Any other placement,
    // including Fullscreen, counts as not maximized, so a click sets Maximized.
    WindowControlButton(
        icon = if (state.placement == WindowPlacement.Maximized) {
            Icons.Rounded.FilterNone
        } else {
            Icons.Rounded.CropSquare
        },
        contentDescription = if (state.placement == WindowPlacement.Maximized) {
            RESTORE_WINDOW_DESCRIPTION
        } else {
            MAXIMIZE_WINDOW_DESCRIPTION
        },
        onClick = {
            state.placement =
                if (state.placement == WindowPlacement.Maximized) {
                    WindowPlacement.Floating
                } else {
                    WindowPlacement.Maximized
                }
        }
    )
    // danger makes hovering use the highlight color from VxbeDesktopColors and a white icon.
    WindowControlButton(
        icon = Icons.Rounded.Close,
        contentDescription = CLOSE_WINDOW_DESCRIPTION,
        danger = true,
        onClick = onClose
    )
}

@Composable
private fun WindowControlButton(
    icon: ImageVector,
    contentDescription: String,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    // One interaction source feeds both hoverable and clickable, so collectIsHoveredAsState sees
    // the hover events that drive the background and the tint.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val animationsEnabled = remember { desktopAnimationsEnabled() }
    // Target colors: hovered danger button gets statusHitWall, any other hovered button gets
    // onSurface at 8% alpha, and unhovered is transparent. The color changes over 120 ms, or at
    // once when animations are off.
    val hoverBackground by animateColorAsState(
        targetValue =
            when {
                hovered && danger -> VxbeDesktopColors.statusHitWall
                hovered -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
                else -> Color.Transparent
            },
        animationSpec = if (animationsEnabled) tween(120) else snap(),
        label = "Window control hover"
    )
    // indication = null turns off the default click indication, so the animated background is the
    // only visual feedback.
    Box(
        modifier = Modifier
            .size(DesktopTitleBarHeight)
            .background(hoverBackground)
            .hoverable(interactionSource = source)
            .clickable(
                interactionSource = source,
                indication = null,
                onClickLabel = contentDescription,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The tint turns white only while a danger button is hovered, to contrast with its
        // highlight background.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(16.dp),
            tint = if (hovered && danger) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
