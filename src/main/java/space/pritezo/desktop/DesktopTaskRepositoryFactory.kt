/*
 * Builds the app's task repository with desktop implementations: file-backed draft, retry and
 * visual-upload stores under DesktopAppData.retryRoot, a skill catalog cache under
 * DesktopAppData.root, and a memory presentation cache under DesktopAppData.memoryCacheRoot. The
 * API, frame scheduler and session read dispatcher come from the caller and are passed through as
 * given. Each create call builds new store objects over the same fixed file paths.
 */
package space.pritezo.desktop

import kotlinx.coroutines.CoroutineDispatcher

import space.pritezo.app.api.TaskApi
import space.pritezo.app.data.DesktopSecretCustodyClientCryptography
import space.pritezo.app.data.TaskRepository

internal object DesktopTaskRepositoryFactory {
    fun create(
        api: TaskApi,
        scheduleLivePresentationFrame: (() -> Unit) -> Unit,
        sessionReadDispatcher: CoroutineDispatcher
    ): TaskRepository =
        TaskRepository(
            api = api,
            draftStore = DesktopFileTaskDraftStore(DesktopAppData.retryRoot.resolve("drafts.json")),
            retryQueue =
            DesktopFileSafeRetryQueue(DesktopAppData.retryRoot.resolve("safe-retries.json")),
            visualUploadStore =
            DesktopFileVisualAttachmentUploadStore(
                DesktopAppData.retryRoot.resolve("visual-uploads.json")
            ),
            visualFileReader = DesktopVisualAttachmentPreparedFileReader(),
            secretCustodyClientCryptography = DesktopSecretCustodyClientCryptography,
            accountSkillCatalogCache =
            DesktopSkillCatalogCache(DesktopAppData.root.resolve("recommended-skills.json")),
            memoryPresentationCache =
            DesktopFileMemoryPresentationCache(DesktopAppData.memoryCacheRoot),
            scheduleLivePresentationFrame = scheduleLivePresentationFrame,
            sessionReadDispatcher = sessionReadDispatcher
        )
}
