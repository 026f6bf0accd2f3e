package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.EmojiSupportMatch
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val DESKTOP_EARLIER_HISTORY_RECEIPT_TAG = "DesktopEarlierHistoryReceipt"

private val DesktopConversationStartLabelHeight = 16.dp

private val DesktopConversationBottomReservationHeight = VxbeDesktopSpacing.lineHeight

private val DESKTOP_READING_RESTORATION_TEXT =
    TextStyle(
        color = Remember.color,
        fontFamily = VxbeDesktopFontFamily,
        fontSize = 15.sp,
        lineHeight = 24.sp,
        platformStyle =
            PlatformTextStyle(
                // The reading place reads from transcript width with precise TextLayoutResult
                // glyph and line geometry. Keep the measured font metrics stable across callers.
                includeFontPadding = false,
                emojiSupportMatch = EmojiSupportMatch.None,
            ),
        lineHeightStyle =
            LineHeightStyle(
                alignment = VxbeDesktopLineHeightAlignment,
                trim = LineHeightStyle.Trim.None,
            ),
    )

/**
 * 750 ms, expressed in nanoseconds.
 */
private val DESKTOP_READING_RESTORATION_SCROLL_INACTIVE_RELEASE_NANOS =
    750_000_000L

private data class DesktopStableScrollGeometry(
    val value: Int,
    val maximum: Int,
) {
    /**
     * A maximum of zero or less means there is nothing to scroll, which counts as already at the
     * end.
     */
    fun isAtMaximum(): Boolean =
        maximum <= 0 || value >= maximum
}

private fun DesktopScrollMetrics.stableScrollGeometry(
    minimumMaximum: Int,
): DesktopStableScrollGeometry? {
    // Geometry from unstable metrics is never returned, so callers get null instead of mid-layout
    // values.
    if (!isStable) {
        return null
    }
    // A negative floor is treated as 0.
    val minimum = minimumMaximum.coerceAtLeast(0)
    // The reported maximum is raised to at least the caller's floor, so a shorter layout cannot
    // pull the target below it. For example, maxValue 120 with minimumMaximum 300 gives maximum
    // 300, and the value is clamped into 0..300.
    val geometryMaximum = maxOf(maxValue.toInt(), minimum)
    return DesktopStableScrollGeometry(
        value = value.toInt().coerceIn(0, geometryMaximum),
        maximum = geometryMaximum,
    )
}

@Composable
private fun DesktopReadingRestorationNotice(
    restoration: DesktopReadingRestoration,
    onRetry: () -> Unit,
    modifier: Modifier,
    onShowLatest: () -> Unit,
) {
    // Waiting and Scroll produce no message, so no notice row is drawn for them.
    val message = when (restoration) {
        DesktopReadingRestoration.Waiting,
        is DesktopReadingRestoration.Scroll -> null
        DesktopReadingRestoration.LoadEarlier -> "Finding where you left off…"
        DesktopReadingRestoration.RetryEarlier -> "Your earlier messages couldn't load. Your place is saved."
        DesktopReadingRestoration.Missing -> "That saved place is no longer in this conversation."
    }
    if (message != null) {
        Row(
            modifier = modifier.background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = VxbeDesktopSpacing.contentInset),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = message,
                modifier = Modifier.weight(1f, fill = false),
                style = VxbeDesktopType.interfaceMeta,
            )
            // Retry appears only for a failed earlier load. Latest is shown with every message.
            if (restoration is DesktopReadingRestoration.RetryEarlier) {
                VxbeTextButton(onClick = onRetry) {
                    Text("Retry")
                }
            }
            VxbeTextButton(onClick = onShowLatest) {
                Text("Latest")
            }
        }
    }
}
