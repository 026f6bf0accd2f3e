package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun DesktopEmptyConversation(
    opening: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = VxbeDesktopSpacing.roomy, bottom = VxbeDesktopSpacing.hero),
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
    ) {
        // The width caps make both texts wrap at 620dp and 540dp, even in a wider column.
        Text(
            text = opening,
            style = MaterialTheme.typography.displayLarge,
            modifier = Modifier.widthIn(max = 620.dp),
        )
        Text(
            text = "Ask in your own words. Buddy keeps you posted here and checks in when he needs you.",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.widthIn(max = 540.dp),
        )
    }
}

@Composable
private fun DesktopDayMarker(label: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = VxbeDesktopSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
    ) {
        // Equal weights split the width the label leaves between both rules, which keeps the label
        // centered.
        DesktopDayMarkerRule(Modifier.weight(1f))
        // Callers may pass the label in any case, since it is uppercased here.
        Text(
            text = label.uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
            style = VxbeDesktopType.sectionLabel,
        )
        DesktopDayMarkerRule(Modifier.weight(1f))
    }
}

@Composable
private fun DesktopDayMarkerRule(modifier: Modifier = Modifier) {
    // An empty Box gets its width only from the caller's modifier. With the default it measures
    // zero wide and draws nothing.
    Box(
        modifier = modifier
            .height(VxbeDesktopSpacing.hairline)
            .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f)),
    )
}
