/*
 * Bundles the services a signed-in desktop session needs and builds them inside Compose, so a
 * composition keeps one set until a keyed input changes. Control enters through remember, which
 * creates one TaskApiClient and hands it to the repository, the experience, the saved-file
 * services and the media loaders. The live session and the telemetry client instead take the base
 * URL, the auth controller and the HTTP client directly. Session coroutines run in signedInScope,
 * while file and media work goes to ioDispatcher.
 */
package space.pritezo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.pritezo.app.api.TaskApiClient
import space.pritezo.app.data.TaskRepository
import space.pritezo.app.telemetry.ProductTelemetryApiClient
import space.pritezo.app.ui.media.ApiThreadMediaContentLoader
import space.pritezo.app.ui.media.ApiThreadMediaContentStreamLoader
import space.pritezo.app.ui.media.ApiThreadMediaPlaybackCopyLoader
import space.pritezo.app.ui.state.BackendAgentExperience

/**
 * Holds one instance of each service. threadMediaCache is the same object that videoPlaybackCopies
 * wraps, and workspaceStore is the ambient store passed in.
 */
internal data class DesktopSignedInRuntime(
    val workspaceStore: DesktopWorkspaceStore,
    val repository: TaskRepository,
    val experience: BackendAgentExperience,
    val liveSession: DesktopLiveSession,
    val attachmentIntake: DesktopAttachmentIntake,
    val savedFileOpener: DesktopSavedFileOpener,
    val savedFilePreview: DesktopSavedFilePreviewController,
    val threadMediaContentLoader: ApiThreadMediaContentLoader,
    val threadMediaContentStreamLoader: ApiThreadMediaContentStreamLoader,
    val threadMediaCache: DesktopThreadMediaCache,
    val videoPlaybackCopies: DesktopVideoPlaybackCopies,
    val liveHandoffRuntime: DesktopLiveHandoffRuntime,
    val personBrowserRuntime: DesktopPersonBrowserRuntime,
    val productTelemetry: DesktopProductTelemetryRuntime,
)

/**
 * Builds the signed-in services once per sign-in: the API client and repository over the shared
 * HTTP client and the auth controller's token, the experience on top, the live session, media
 * loaders and cache, saved-file opener and preview, the web view runtimes and product telemetry.
 */
internal object DesktopSignedInRuntimeFactory {
    /**
     * Keyed on configuration, auth controller, HTTP client, signed-in scope and ambient store, so
     * a change to any of these rebuilds every service. A change only to diagnostics, the exception
     * telemetry scope or either dispatcher keeps the old instances.
     */
    @Composable
    fun remember(
        configuration: DesktopConfiguration,
        developerDiagnostics: DesktopDeveloperDiagnostics,
        authController: DesktopClerkAuthController,
        httpClient: HttpClient,
        signedInScope: CoroutineScope,
        clientExceptionTelemetryScope: CoroutineScope,
        ioDispatcher: CoroutineDispatcher,
        defaultDispatcher: CoroutineDispatcher,
        ambientWorkspaceStore: DesktopWorkspaceStore,
    ): DesktopSignedInRuntime = androidx.compose.runtime.remember(
        configuration,
        authController,
        httpClient,
        signedInScope,
        ambientWorkspaceStore,
    ) {
        // Sign-in only reaches SignedIn when the configuration names the API.
        val baseUrl = configuration.apiBaseUrl.orEmpty()
        // Shared by most of the services below, so they use one base URL and one token source.
        val api = TaskApiClient(baseUrl, authController, httpClient)
        // Session reads run on defaultDispatcher, not ioDispatcher.
        val repository = DesktopTaskRepositoryFactory.create(
            api = api,
            // Live text deltas are presented once per frame of the signed-in composition.
            scheduleLivePresentationFrame = { present ->
                signedInScope.launch {
                    // withFrameNanos needs a MonotonicFrameClock in signedInScope's context, or it
                    // fails. Each scheduled present launches its own coroutine, so several deltas
                    // queued within one frame each wait for that same frame.
                    withFrameNanos { }
                    // Runs after the frame on signedInScope's dispatcher. If the scope is
                    // cancelled first, present is never called.
                    present()
                }
            },
            sessionReadDispatcher = defaultDispatcher,
        )
        // Reuses the repository above rather than creating its own. The selected conversation is
        // restored by loading from the same ambient store that the runtime exposes as
        // workspaceStore.
        val experience = BackendAgentExperience(
            scope = signedInScope,
            api = api,
            repository = repository,
            restoreSelectedConversation = ambientWorkspaceStore::load,
        )
        // One local loader serves both the content loader and the stream loader.
        val localMedia = DesktopPreparedMediaLocalLoader(ioDispatcher)
        // Kept in a local so the runtime exposes the same cache that videoPlaybackCopies wraps.
        val threadMediaCache = DesktopThreadMediaCache(ioDispatcher = ioDispatcher)
        // takeUnless yields null when isProduction is true, so diagnostics reach the live session
        // only outside production. The product telemetry outbox persists to outbox.json under the
        // app data telemetry root.
        DesktopSignedInRuntime(
            workspaceStore = ambientWorkspaceStore,
            repository = repository,
            experience = experience,
            liveSession = DesktopLiveSession(
                repository = repository,
                httpClient = httpClient,
                baseUrl = baseUrl,
                tokenProvider = authController,
                scope = signedInScope,
                diagnostics = developerDiagnostics.takeUnless { configuration.isProduction },
            ),
            attachmentIntake = DesktopAttachmentIntake(ioDispatcher = ioDispatcher),
            savedFileOpener = DesktopSavedFileOpener(signedInScope, api, api, ioDispatcher),
            savedFilePreview = DesktopSavedFilePreviewController(signedInScope, api, api, ioDispatcher),
            threadMediaContentLoader = ApiThreadMediaContentLoader(api, api, localMedia),
            threadMediaContentStreamLoader = ApiThreadMediaContentStreamLoader(api, api, localMedia),
            threadMediaCache = threadMediaCache,
            videoPlaybackCopies = DesktopVideoPlaybackCopies(
                threadMediaCache,
                ApiThreadMediaPlaybackCopyLoader(api, api),
            ),
            liveHandoffRuntime = DesktopLiveHandoffRuntime(configuration.liveHandoffOrigin),
            personBrowserRuntime = DesktopPersonBrowserRuntime(),
            productTelemetry = DesktopProductTelemetryRuntime(
                api = ProductTelemetryApiClient(baseUrl, authController, httpClient),
                outbox = DesktopFileProductTelemetryOutbox(
                    DesktopAppData.productTelemetryRoot.resolve("outbox.json"),
                    ioDispatcher,
                ),
                scope = signedInScope,
                appVersion = configuration.appVersion,
                clientExceptionScope = clientExceptionTelemetryScope,
            ),
        )
    }
}
