/*
 * Derives text styles from the current MaterialTheme typography. Each getter is @Composable, so it
 * reads the theme on every call and works only inside composition. Some copy a base style with
 * overrides; others return it unchanged.
 */
package space.pritezo.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Role-based typography.
 */
object VxbeDesktopType {
    /**
     * Line height 22 sp over a 14 sp size gives about 1.57 spacing.
     */
    val conversationBody: TextStyle
        @Composable get() = MaterialTheme.typography.bodyLarge.copy(
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 22.sp,
        )

    val interfaceBody: TextStyle
        @Composable get() = MaterialTheme.typography.bodyMedium.copy(
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

    /**
     * Returned as is, so it follows any theme change to bodySmall.
     */
    val interfaceMeta: TextStyle
        @Composable get() = MaterialTheme.typography.bodySmall

    val interfaceAction: TextStyle
        @Composable get() = MaterialTheme.typography.labelLarge

    val navigationLabel: TextStyle
        @Composable get() = MaterialTheme.typography.bodyMedium.copy(
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 16.sp,
        )

    /**
     * A letterSpacing of 0.9 sp is 9% of the 10 sp font size.
     */
    val sectionLabel: TextStyle
        @Composable get() = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.SemiBold,
            fontSize = 10.sp,
            letterSpacing = 0.9.sp,
            lineHeight = 13.sp,
        )
}
