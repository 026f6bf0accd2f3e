/*
 * Holds the Retry and Show latest button labels as top-level RowScope lambdas, each one shared
 * instance.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Retry")
}

internal val showLatestButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Show latest")
}
