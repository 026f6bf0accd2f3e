/*
 * Wraps the filled, outlined and text Material 3 buttons in desktop variants that share one shape
 * and one height cap. Each wrapper forwards its arguments straight through and fixes only shape,
 * height cap and padding; the filled one still accepts colors, the text one accepts padding.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Padding values for desktop buttons. */
object VxbeDesktopControls {
    /**
     * Horizontal-only padding, so the height comes from the Material button and the controlHeight
     * cap rather than from padding.
     */
    val ButtonPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
    /**
     * Narrower horizontal padding than ButtonPadding; it is only the default for VxbeTextButton,
     * which callers may override.
     */
    val TextButtonPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
}

/** The filled bronze button, at the desktop control height and compact corner. */
@Composable
fun VxbeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    // heightIn sets only an upper bound from VxbeDesktopSpacing.controlHeight; no minimum height
    // is added here.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(max = VxbeDesktopSpacing.controlHeight),
        enabled = enabled,
        shape = VxbeDesktopShapes.compactControl,
        colors = colors,
        contentPadding = VxbeDesktopControls.ButtonPadding,
        content = content,
    )
}

/** The outlined secondary button, the same size and shape as [VxbeButton]. */
@Composable
fun VxbeOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Unlike VxbeButton, colors are not exposed, so the outlined styling always comes from the
    // Material defaults of the current theme.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(max = VxbeDesktopSpacing.controlHeight),
        enabled = enabled,
        shape = VxbeDesktopShapes.compactControl,
        contentPadding = VxbeDesktopControls.ButtonPadding,
        content = content,
    )
}

/** The borderless text button for quiet actions. */
@Composable
fun VxbeTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = VxbeDesktopControls.TextButtonPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // contentPadding is the only styling value callers can change here; shape and height cap match
    // the other two buttons.
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(max = VxbeDesktopSpacing.controlHeight),
        enabled = enabled,
        shape = VxbeDesktopShapes.compactControl,
        contentPadding = contentPadding,
        content = content,
    )
}
