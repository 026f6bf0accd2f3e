package space.pritezo.desktop

import space.pritezo.app.data.TaskRepository
import space.pritezo.app.ui.media.ApiThreadMediaContentLoader
import space.pritezo.app.ui.media.ApiThreadMediaContentStreamLoader
import space.pritezo.app.ui.state.BackendAgentExperience

/**
 * Bundles the fourteen signed-in services as read-only references. Swapping one means building a
 * new instance or calling copy(). Equality and hashCode compare every service, not just the
 * repository or session.
 */
private data class DesktopSignedInRuntime(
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
