/*
 * Holds two fixed button labels as top-level RowScope lambdas, so each is one shared instance.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val startAgainButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Start again")
}

internal val openBrowserButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Open browser")
}
