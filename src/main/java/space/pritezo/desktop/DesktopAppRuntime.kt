/*
 * Bundles the services behind a desktop session into one immutable value that can be passed as a
 * unit: agent experience, live status, media loading and caching, handoff and browser runtimes,
 * shortcut dispatch, the AWT window and the workspace store.
 */
package space.pritezo.desktop

import java.awt.Window
import space.pritezo.app.ui.media.ThreadMediaContentLoader
import space.pritezo.app.ui.media.ThreadMediaContentStreamLoader
import space.pritezo.app.ui.state.AgentExperience

/**
 * Every property is non-null, so each service must exist before construction; copy and equality
 * work property by property.
 */
internal data class DesktopAppRuntime(
    val experience: AgentExperience,
    val liveStatus: DesktopLiveStatus,
    val attachmentIntake: DesktopAttachmentIntake,
    val threadMediaContentLoader: ThreadMediaContentLoader,
    val threadMediaContentStreamLoader: ThreadMediaContentStreamLoader,
    val threadMediaCache: DesktopThreadMediaCache,
    val liveHandoffRuntime: DesktopLiveHandoffRuntime,
    val personBrowserRuntime: DesktopPersonBrowserRuntime,
    val windowShortcutDispatcher: DesktopWindowShortcutDispatcher,
    val desktopWindow: Window,
    val workspaceStore: DesktopWorkspaceStore,
)
