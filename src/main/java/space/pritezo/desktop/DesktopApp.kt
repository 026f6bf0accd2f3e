/*
 * Composes the app by building a renderer from runtime and presentation and calling its content,
 * and sets a 30-second setup-gate reread interval.
 */
package space.pritezo.desktop

import androidx.compose.runtime.Composable

@Composable
internal fun VxbeDesktopApp(
    runtime: DesktopAppRuntime,
    presentation: DesktopAppPresentation,
) {
    val renderer = VxbeDesktopAppRenderer(runtime, presentation)
    renderer.content()
}

internal const val SETUP_GATE_REREAD_INTERVAL_MILLIS = 30_000L
