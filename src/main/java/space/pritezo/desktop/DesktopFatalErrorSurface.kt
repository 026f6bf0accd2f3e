/*
 * Shows a fatal error to the user in its own undecorated window and routes exceptions from Compose
 * windows into a DesktopFatalErrorPresenter. desktopFatalErrorPresenter builds the presenter with
 * an optional crash-report directory and a callback that records a diagnostic, prints the
 * throwable and ends the process with code 1. desktopWindowExceptionHandlerFactory passes every
 * exception from a Compose window, together with that AWT window, to the presenter.
 * DesktopFatalErrorWindow registers its own window with the presenter and keeps one detailsShown
 * flag that both resizes the window and reveals the details panel. The text shown in that panel
 * and the text copied to the clipboard come from the same helper, so the two always match.
 */
package space.pritezo.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.rememberWindowState
import java.awt.Toolkit
import java.awt.Window as AwtWindow
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.delay

/**
 * Height while details are hidden, and also the height the window opens at, next to the fixed 560
 * dp width.
 */
private val CollapsedWindowHeight = 380.dp

/**
 * Height once details are shown, 220 dp more than the collapsed height; the width stays 560 dp in
 * both states.
 */
private val DetailsShownWindowHeight = 600.dp

/**
 * How long the copy button shows its confirmation label before it switches back, in milliseconds.
 */
private const val DETAILS_COPIED_CONFIRMATION_MILLIS = 2_000L

/**
 * Builds the presenter for fatal errors; diagnostics and telemetry may be null and are passed
 * through unchanged.
 */
internal fun desktopFatalErrorPresenter(
    terminateProcess: (Int) -> Unit,
    diagnostics: DesktopDeveloperDiagnostics? = null,
    clientExceptionTelemetry: DesktopClientExceptionTelemetryBridge? = null,
): DesktopFatalErrorPresenter {
    // Resolving the app data root can fail; the presenter then runs without a
    // crash-report directory.
    val crashReportsDirectory = runCatching {
        DesktopAppData.root.resolve("crash-reports")
    }.getOrNull()
    return DesktopFatalErrorPresenter(
        crashReportsDirectory,
        { throwable: Throwable ->
            diagnostics?.record(
                "fatal",
                "error_surface_exception_${desktopDiagnosticThrowableCode(throwable)}",
                DesktopDiagnosticSeverity.Error,
            )
            // printStackTrace writes to standard error, so the trace is still printed when
            // diagnostics is null and nothing is recorded.
            throwable.printStackTrace()
            // Exit code 1 marks abnormal termination; terminateProcess comes from the caller, so
            // this function never ends the process directly.
            terminateProcess(1)
        },
        diagnostics,
        clientExceptionTelemetry,
    )
}

/**
 * The opt-in is required because WindowExceptionHandlerFactory is an experimental Compose UI API.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun desktopWindowExceptionHandlerFactory(
    presenter: DesktopFatalErrorPresenter,
): WindowExceptionHandlerFactory = object : WindowExceptionHandlerFactory {
    // Creates one handler per AWT window, and each handler captures its window so the presenter
    // receives the failing window with the throwable.
    override fun exceptionHandler(window: AwtWindow): WindowExceptionHandler =
        object : WindowExceptionHandler {
            override fun onException(throwable: Throwable) {
                presenter.onWindowException(window, throwable)
            }
        }
}

@Composable
internal fun ApplicationScope.DesktopFatalErrorWindow(
    presenter: DesktopFatalErrorPresenter,
    report: DesktopFatalErrorReport,
    onClose: () -> Unit,
) {
    // Not persisted, so the details start hidden whenever this window enters composition.
    var detailsShown by remember { mutableStateOf(false) }
    // Opens centred on screen at 560 by 380 dp, matching the collapsed state of detailsShown.
    val windowState = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = DpSize(560.dp, CollapsedWindowHeight),
    )
    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = DesktopConfiguration.load().appDisplayName,
        icon = desktopApplicationIconPainter(),
        undecorated = true,
        resizable = false,
    ) {
        // SideEffect runs after every successful recomposition, so registerErrorSurfaceWindow can
        // receive the same window many times.
        SideEffect {
            presenter.registerErrorSurfaceWindow(window)
        }
        VxbeDesktopTheme(false) {
            // Remembered per windowState so the lambda stays the same across recompositions; it
            // reads detailsShown through the state delegate, so each click flips the current
            // value.
            val toggleDetails: () -> Unit = remember(windowState) {
                {
                    detailsShown = !detailsShown
                    // Example: the first click sets detailsShown to true and the size becomes 560
                    // by 600 dp, and the next click returns it to 560 by 380 dp; since resizable
                    // is false, only this code changes the size.
                    windowState.size = DpSize(
                        560.dp,
                        if (detailsShown) DetailsShownWindowHeight else CollapsedWindowHeight,
                    )
                }
            }
            DesktopFatalErrorContent(
                report = report,
                detailsShown = detailsShown,
                onToggleDetails = toggleDetails,
                onClose = onClose,
            )
        }
    }
}

@Composable
private fun WindowScope.DesktopFatalErrorContent(
    report: DesktopFatalErrorReport,
    detailsShown: Boolean,
    onToggleDetails: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = VxbeDesktopColors.authSurface) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            DesktopFatalErrorTitleBar()
            // weight(1f) gives this column all the height below the title bar, which lets the
            // Spacer further down push the actions to the bottom.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(
                        start = VxbeDesktopSpacing.canvas,
                        end = VxbeDesktopSpacing.canvas,
                        bottom = VxbeDesktopSpacing.canvas,
                    ),
                verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.contentInset),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset),
                ) {
                    // A 10 dp filled circle shown as a status dot beside the headline.
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(VxbeDesktopColors.statusNeedsYou, CircleShape),
                    )
                    Text(
                        text = DesktopFatalErrorCopy.HEADLINE,
                        color = VxbeDesktopColors.ink,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                Text(
                    text = DesktopFatalErrorCopy.BODY,
                    color = VxbeDesktopColors.mutedInk,
                    style = VxbeDesktopType.interfaceBody,
                )
                VxbeTextButton(onClick = onToggleDetails) {
                    Text(if (detailsShown) DesktopFatalErrorCopy.HIDE_DETAILS else DesktopFatalErrorCopy.SHOW_DETAILS)
                }
                // The panel's appearance is animated, but the window size in toggleDetails changes
                // at once, so the window grows before the panel finishes expanding.
                AnimatedVisibility(visible = detailsShown) {
                    DesktopFatalErrorDetails(report = report)
                }
                // Fills the leftover height so the action row stays at the bottom edge at both
                // window heights.
                Spacer(Modifier.weight(1f))
                DesktopFatalErrorActions(report = report, onClose = onClose)
            }
        }
    }
}

@Composable
private fun WindowScope.DesktopFatalErrorTitleBar() {
    // The window is undecorated, so this area is the only place the user can drag it from.
    WindowDraggableArea {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = VxbeDesktopSpacing.contentInset,
                    top = VxbeDesktopSpacing.controlInset,
                    end = VxbeDesktopSpacing.controlInset,
                    bottom = VxbeDesktopSpacing.tight,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
        ) {
            Icon(
                painter = desktopApplicationIconPainter(),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.Unspecified,
            )
            // The title bar shows a fixed label, while the window title comes from
            // DesktopConfiguration.
            Text(
                text = "VXBE",
                color = VxbeDesktopColors.ink,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@Composable
private fun DesktopFatalErrorDetails(report: DesktopFatalErrorReport) {
    Column(verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight)) {
        // Fixed at 150 dp, so long details scroll inside this box rather than growing the layout.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .border(
                    width = VxbeDesktopSpacing.hairline,
                    color = VxbeDesktopColors.rule,
                    shape = VxbeDesktopShapes.compactControl,
                ),
            shape = VxbeDesktopShapes.compactControl,
            color = VxbeDesktopColors.canvas,
        ) {
            // Lets the user select and copy part of the text by hand, alongside the copy button
            // that copies all of it.
            SelectionContainer {
                Text(
                    text = fatalErrorDetails(report),
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(VxbeDesktopSpacing.controlInset),
                    color = VxbeDesktopColors.ink,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    ),
                )
            }
        }
        // Shown only when the report has a crash report file; the file is appended to the prefix
        // as its string form and cut off with an ellipsis after two lines.
        report.crashReportFile?.let { file ->
            Text(
                text = DesktopFatalErrorCopy.SAVED_REPORT_PREFIX + file,
                color = VxbeDesktopColors.quietInk,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun DesktopFatalErrorActions(
    report: DesktopFatalErrorReport,
    onClose: () -> Unit,
) {
    // Switches the copy button's label; set to true only after a successful clipboard write.
    var detailsCopied by remember { mutableStateOf(false) }

    // Resets the copy confirmation after a short pause.
    LaunchedEffect(detailsCopied) {
        // The effect restarts whenever detailsCopied changes, and resetting it to false starts one
        // more run, which this check turns into a no-op.
        if (detailsCopied) {
            // A second copy during the pause leaves the value true, so the key does not change and
            // the two-second timer is not restarted.
            delay(DETAILS_COPIED_CONFIRMATION_MILLIS)
            detailsCopied = false
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.controlInset, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        VxbeOutlinedButton(
            onClick = {
                runCatching {
                    // Clipboard access can throw, for example IllegalStateException when the
                    // clipboard is unavailable; runCatching swallows it and the label stays on the
                    // copy prompt.
                    Toolkit.getDefaultToolkit().systemClipboard
                        .setContents(StringSelection(fatalErrorDetails(report)), null)
                }.onSuccess { detailsCopied = true }
            },
        ) {
            Text(if (detailsCopied) DesktopFatalErrorCopy.DETAILS_COPIED else DesktopFatalErrorCopy.COPY_DETAILS)
        }
        // Uses the same onClose as the window's close request, so both ways of closing behave the
        // same.
        VxbeButton(
            onClick = onClose,
            colors = ButtonDefaults.buttonColors(
                containerColor = VxbeDesktopColors.bronze,
            ),
        ) {
            Text("Close")
        }
    }
}

/**
 * Example: a short reason R and technical details T give "R", an empty line, then "T"; both the
 * details panel and the clipboard use this text.
 */
private fun fatalErrorDetails(report: DesktopFatalErrorReport): String =
    buildString {
        append(report.shortReason)
        append("\n\n")
        append(report.technicalDetails)
    }
