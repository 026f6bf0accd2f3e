/*
 * Starts the desktop client and keeps its long-lived resources open for as long as the Compose
 * application runs. main loads configuration, installs a telemetry-backed uncaught exception
 * handler, and may hand a deep link to an already running instance and return. Otherwise it nests
 * the deep-link channel, the ambient shader runtime and two HTTP clients around
 * runDesktopApplication, so each resource is closed in reverse order once the application returns.
 * The application composes either a fatal error window or the workspace window, depending on the
 * fatal error presenter's report. SignedInDesktop builds the per-session runtime and wires update
 * restart and sign-out through it, and two helpers read window placement and screen bounds.
 */
@file:JvmName("MainKt")

package space.pritezo.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import io.ktor.client.HttpClient
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/**
 * The value is in milliseconds.
 */
internal const val WINDOW_STATE_PERSIST_DEBOUNCE_MILLIS: Long = 250

/**
 * 24 × 60 × 60 × 1,000 = 86,400,000 milliseconds, which is one day.
 */
internal const val DESKTOP_ATTACHMENT_ORPHAN_SWEEP_AGE_MILLIS: Long = 24L * 60L * 60L * 1_000L

/**
 * Five seconds, in milliseconds.
 */
internal const val DESKTOP_BUDDY_ACCESS_RETRY_DELAY_MILLIS: Long = 5_000L

private const val DESKTOP_UPDATE_ACTIVATION_FAILURE_EXIT_CODE: Int = 21

/**
 * Entry point.
 *
 * When a deep link is passed and another instance is already running, the link is
 * forwarded to that instance and this process exits before starting the UI.
 */
public fun main(args: Array<String>) {
  // Loaded first because isProduction decides whether diagnostics are enabled, and the environment
  // is recorded in the start event.
  val configuration = DesktopConfiguration.load()
  // Diagnostics are on only outside production. The same flag later decides whether they are
  // passed to the app presentation.
  val developerDiagnostics = DesktopDeveloperDiagnostics(enabled = !configuration.isProduction)
  val httpFailureTelemetry = DesktopHttpFailureTelemetryBridge()
  val clientExceptionTelemetry = DesktopClientExceptionTelemetryBridge()
  // Installed before deep-link handling and UI startup, so uncaught exceptions on threads started
  // afterwards reach the telemetry bridge. The previous default handler is handed to the wrapper.
  Thread.setDefaultUncaughtExceptionHandler(
    DesktopUncaughtExceptionTelemetryHandler(
      bridge = clientExceptionTelemetry,
      previousHandler = Thread.getDefaultUncaughtExceptionHandler(),
    ),
  )
  developerDiagnostics.record("app", "started", environment = configuration.environment.wireValue)

  // Null when the arguments hold no deep link. In that case forwarding is skipped and the
  // coordinator starts empty.
  val initialDeepLink = DesktopDeepLinkArgs.firstDeepLinkArg(args)

  // Forwarding happens before any Compose or ambient-shader initialization.
  if (initialDeepLink != null &&
    DesktopDeepLinkForwarding.forwardToRunningInstance(
      DesktopDeepLinkRuntime.channelFile,
      initialDeepLink,
    )
  ) {
    // The link now belongs to the other instance, so this process skips the channel, the shader,
    // the HTTP clients and the UI entirely.
    return
  }

  // Seeded with the launch link. Links received later over the channel are passed to offer.
  val deepLinks = DesktopDeepLinkCoordinator(initialDeepLink)

  // Register the deep-link handler in the background; failures are ignored.
  Thread(
    {
      // runCatching swallows any registration failure, so the thread ends quietly instead of
      // reaching the uncaught exception handler.
      runCatching { DesktopDeepLinkRuntime.ensureWindowsRegistration() }
    },
    "vxbe-deeplink-setup",
  ).apply {
    // A daemon thread cannot keep the JVM alive after the application exits.
    isDaemon = true
    start()
  }

  // The channel is outermost, so other instances can forward links for the whole life of the UI.
  // The use blocks close the preview client first and the main HTTP client second when
  // runDesktopApplication returns.
  withDesktopDeepLinkChannel(
    channelFile = DesktopDeepLinkRuntime.channelFile,
    onDeepLink = deepLinks::offer,
  ) {
    withDesktopAmbientShaderRuntime { compilation ->
      createDesktopHttpClient(
        userAgent = desktopHttpUserAgent(configuration.appVersion),
        diagnostics = developerDiagnostics,
        failureTelemetry = httpFailureTelemetry,
      ).use { httpClient ->
        createDesktopLinkPreviewHttpClient().use { previewClient ->
          runDesktopApplication(
            configuration = configuration,
            developerDiagnostics = developerDiagnostics,
            ambientShaderCompilation = compilation,
            httpFailureTelemetry = httpFailureTelemetry,
            clientExceptionTelemetry = clientExceptionTelemetry,
            deepLinks = deepLinks,
            httpClient = httpClient,
            linkPreviewLoader = DesktopLinkPreviewLoader(previewClient),
            terminateProcess = ::exitProcess,
          )
        }
      }
    }
  }
}

/**
 * The flag separates two failures. If opening the channel throws, channelAcquired is still false
 * and block runs once with no channel. If block or closing the channel throws after acquisition,
 * the error is rethrown, so block never runs twice.
 */
internal inline fun <R> withDesktopDeepLinkChannel(
  channelFile: Path,
  noinline onDeepLink: (String) -> Unit,
  block: () -> R,
): R {
  var channelAcquired = false
  return try {
    DesktopDeepLinkChannel(channelFile, onDeepLink).use {
      channelAcquired = true
      block()
    }
  } catch (error: Exception) {
    if (channelAcquired) throw error
    // Deep-link handoff is auxiliary; startup must not fail before the UI exists.
    block()
  }
}

@OptIn(ExperimentalComposeUiApi::class)
private fun runDesktopApplication(
  configuration: DesktopConfiguration,
  developerDiagnostics: DesktopDeveloperDiagnostics,
  ambientShaderCompilation: DesktopAmbientShaderCompilation,
  httpFailureTelemetry: DesktopHttpFailureTelemetryBridge,
  clientExceptionTelemetry: DesktopClientExceptionTelemetryBridge,
  deepLinks: DesktopDeepLinkCoordinator,
  httpClient: HttpClient,
  linkPreviewLoader: DesktopLinkPreviewLoader,
  terminateProcess: (Int) -> Unit,
  ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
  // SupervisorJob keeps one failed telemetry coroutine from cancelling its siblings. The scope
  // uses the IO dispatcher unless the caller passes another.
  val clientExceptionTelemetryScope = CoroutineScope(SupervisorJob() + ioDispatcher)
  application {
    // remember builds one presenter for the application composition, so its report state and the
    // window exception handler factory keep referring to the same instance.
    val fatalErrorPresenter = remember {
      desktopFatalErrorPresenter(
        terminateProcess = terminateProcess,
        diagnostics = developerDiagnostics,
        clientExceptionTelemetry = clientExceptionTelemetry,
      )
    }
    // A non-null report replaces the workspace window with the fatal error window below.
    val fatalErrorReport by fatalErrorPresenter.report.collectAsState()
    val ambientShaderRuntime = remember {
      // Takes the result of the compilation started in main. A failure event is recorded as a
      // warning, and the runtime is still provided to the content.
      ambientShaderCompilation.await().also { runtime ->
        runtime.failureEvent?.let { event ->
          developerDiagnostics.recordUiEvent(event, DesktopDiagnosticSeverity.Warning)
        }
      }
    }
    val shrinker = remember { DesktopWindowsVideoShrinker.packaged() }
    // Keyed on the presenter and supplied through LocalWindowExceptionHandlerFactory, the hook
    // Compose Desktop uses to handle exceptions thrown inside windows.
    val factory = remember(fatalErrorPresenter) {
      desktopWindowExceptionHandlerFactory(fatalErrorPresenter)
    }
    CompositionLocalProvider(
      LocalDesktopAmbientShaderRuntime provides ambientShaderRuntime,
      LocalDesktopLinkPreviewLoader provides linkPreviewLoader,
      LocalDesktopVideoDecodeCheck provides shrinker,
      LocalWindowExceptionHandlerFactory provides factory,
    ) {
      // While a report exists, the workspace window is not composed at all, so its remembered
      // renderer leaves composition.
      fatalErrorReport?.let { report ->
        val onTerminate = remember(terminateProcess) { { terminateProcess(1) } }
        DesktopFatalErrorWindow(
          presenter = fatalErrorPresenter,
          report = report,
          onClose = onTerminate,
        )
      } ?: VxbeDesktopWorkspaceWindow(
        configuration = configuration,
        developerDiagnostics = developerDiagnostics,
        httpFailureTelemetry = httpFailureTelemetry,
        clientExceptionTelemetry = clientExceptionTelemetry,
        clientExceptionTelemetryScope = clientExceptionTelemetryScope,
        deepLinks = deepLinks,
        httpClient = httpClient,
        terminateProcess = terminateProcess,
        ioDispatcher = ioDispatcher,
        defaultDispatcher = defaultDispatcher,
      )
    }
  }
}

@Composable
private fun ApplicationScope.VxbeDesktopWorkspaceWindow(
  configuration: DesktopConfiguration,
  developerDiagnostics: DesktopDeveloperDiagnostics,
  httpFailureTelemetry: DesktopHttpFailureTelemetryBridge,
  clientExceptionTelemetry: DesktopClientExceptionTelemetryBridge,
  clientExceptionTelemetryScope: CoroutineScope,
  deepLinks: DesktopDeepLinkCoordinator,
  httpClient: HttpClient,
  terminateProcess: (Int) -> Unit,
  ioDispatcher: CoroutineDispatcher,
  defaultDispatcher: CoroutineDispatcher,
) {
  // Every input is a key, so replacing any one of them builds a new renderer instead of keeping
  // one bound to stale dependencies.
  val renderer = remember(
    this,
    configuration,
    developerDiagnostics,
    httpFailureTelemetry,
    clientExceptionTelemetry,
    clientExceptionTelemetryScope,
    deepLinks,
    httpClient,
    terminateProcess,
    ioDispatcher,
    defaultDispatcher,
  ) {
    DesktopWorkspaceWindowRenderer(
      applicationScope = this,
      configuration = configuration,
      developerDiagnostics = developerDiagnostics,
      httpFailureTelemetry = httpFailureTelemetry,
      clientExceptionTelemetry = clientExceptionTelemetry,
      clientExceptionTelemetryScope = clientExceptionTelemetryScope,
      deepLinks = deepLinks,
      httpClient = httpClient,
      terminateProcess = terminateProcess,
      ioDispatcher = ioDispatcher,
      defaultDispatcher = defaultDispatcher,
    )
  }
  renderer.content()
}

/**
 * Builds the per-session runtime, collects its live, update and saved-file states, and binds its
 * effects to deep links, the window and telemetry. It then passes the runtime, the theme, update
 * actions and sign-out into VxbeDesktopApp.
 */
@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
@Composable
internal fun SignedInDesktop(
  workspaceStore: DesktopWorkspaceStore,
  closing: Boolean,
  onSignOut: (suspend () -> Unit) -> Unit,
  configuration: DesktopConfiguration,
  developerDiagnostics: DesktopDeveloperDiagnostics,
  httpFailureTelemetry: DesktopHttpFailureTelemetryBridge,
  clientExceptionTelemetry: DesktopClientExceptionTelemetryBridge,
  clientExceptionTelemetryScope: CoroutineScope,
  httpClient: HttpClient,
  authController: DesktopClerkAuthController,
  updateManager: DesktopUpdateManager,
  deepLinks: DesktopDeepLinkCoordinator,
  desktopWindow: Window,
  windowShortcutDispatcher: DesktopWindowShortcutDispatcher,
  darkTheme: Boolean,
  onDarkThemeChange: (Boolean) -> Unit,
  preferencesStore: DesktopPreferencesStore,
  ioDispatcher: CoroutineDispatcher,
  defaultDispatcher: CoroutineDispatcher,
) {
  // Signed-in coroutine scope; cancelled when this composable leaves composition.
  val signedInScope = rememberCoroutineScope()
  // Per-session runtime, built around the given workspace store.
  val runtime = DesktopSignedInRuntimeFactory.remember(
    configuration = configuration,
    developerDiagnostics = developerDiagnostics,
    authController = authController,
    httpClient = httpClient,
    signedInScope = signedInScope,
    clientExceptionTelemetryScope = clientExceptionTelemetryScope,
    ioDispatcher = ioDispatcher,
    defaultDispatcher = defaultDispatcher,
    ambientWorkspaceStore = workspaceStore,
  )
  // Each collected state recomposes this function whenever its flow emits, so the values passed
  // into DesktopAppRuntime and the presentation stay current.
  val liveStatus by runtime.liveSession.status.collectAsState()
  val updateState by updateManager.state.collectAsState()
  val savedFileStatus by runtime.savedFileOpener.status.collectAsState()

  // Attaches the runtime to deep links, the AWT window and both telemetry bridges for as long as
  // this composable is in composition.
  DesktopSignedInRuntimeEffects.Bind(
    runtime = runtime,
    deepLinks = deepLinks,
    desktopWindow = desktopWindow,
    httpFailureTelemetry = httpFailureTelemetry,
    clientExceptionTelemetry = clientExceptionTelemetry,
  )
  CompositionLocalProvider(
    LocalDesktopSpeechTelemetry provides runtime.productTelemetry,
    LocalDesktopVideoPlaybackCopies provides runtime.videoPlaybackCopies,
  ) {
    // The dialog has no buttons and an empty dismiss handler, so the user cannot close it while
    // saving or restarting is in progress.
    if (closing || updateState is DesktopUpdateState.Restarting) {
      AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text(if (closing) "Saving your place…" else "Restarting VXBE…") },
      )
    }
    VxbeDesktopApp(
      runtime = DesktopAppRuntime(
        experience = runtime.experience,
        liveStatus = liveStatus,
        attachmentIntake = runtime.attachmentIntake,
        threadMediaContentLoader = runtime.threadMediaContentLoader,
        threadMediaContentStreamLoader = runtime.threadMediaContentStreamLoader,
        threadMediaCache = runtime.threadMediaCache,
        liveHandoffRuntime = runtime.liveHandoffRuntime,
        personBrowserRuntime = runtime.personBrowserRuntime,
        windowShortcutDispatcher = windowShortcutDispatcher,
        desktopWindow = desktopWindow,
        workspaceStore = runtime.workspaceStore,
      ),
      presentation = DesktopAppPresentation(
        darkTheme = darkTheme,
        onDarkThemeChange = onDarkThemeChange,
        savedFileStatus = savedFileStatus,
        onOpenSavedItem = runtime.savedFileOpener::open,
        savedFilePreview = runtime.savedFilePreview,
        updates = DesktopUpdatesSection(
          enabled = updateManager.enabled,
          appVersion = configuration.appVersion,
          state = updateState,
          onCheckNow = remember(signedInScope, updateManager) {
            { signedInScope.launch { updateManager.checkNow() } }
          },
          onRestart = remember(updateManager, authController, runtime) {
            {
              // Before the new process launches, the auth controller is held for handoff and then
              // the workspace is prepared for exit. On failure the workspace resumes first and
              // then auth, reversing that order.
              updateManager.restartIntoStagedUpdate(
                beforeLaunch = {
                  authController.holdForUpdateHandoff()
                  runtime.workspaceStore.prepareForExit()
                },
                onFailure = {
                  runtime.workspaceStore.resumeAfterFailedRestart()
                  authController.resumeAfterUpdateHandoff()
                },
              )
            }
          },
        ),
        onSignOut = remember(onSignOut, runtime, authController) {
          {
            // The block runs through the caller's onSignOut. Person-browser data is cleared first,
            // then the workspace is cleared and the result of clear is passed to signOut.
            onSignOut {
              runtime.personBrowserRuntime.signOutAndClearData()
              authController.signOut(runtime.workspaceStore.clear())
            }
          }
        },
        preferencesStore = preferencesStore,
        developerDiagnostics = developerDiagnostics.takeUnless { configuration.isProduction },
        webSetupUrl = configuration.webSetupUrl,
      ),
    )
  }
}

/**
 * Returns null for maximized or fullscreen placement, so only floating geometry is stored.
 * Position is kept only when it is absolute. For example, an aligned or platform-default position
 * gives null x and y, while the width and height are still recorded before normalized is applied.
 */
internal fun WindowState.floatingWindowPreferencesOrNull(): DesktopFloatingWindowPreferences? {
  if (placement != WindowPlacement.Floating) return null
  val windowPosition = position as? WindowPosition.Absolute
  return DesktopFloatingWindowPreferences(
    widthDp = size.width.value,
    heightDp = size.height.value,
    xDp = windowPosition?.x?.value,
    yDp = windowPosition?.y?.value,
  ).normalized()
}

/**
 * Returns the bounds of every screen device in global coordinates. In a headless environment
 * getScreenDevices throws, and runCatching turns that into an empty list.
 */
internal fun desktopScreenBounds(): List<Rectangle> = runCatching {
  GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
    device.defaultConfiguration.bounds
  }
}.getOrDefault(emptyList())
