package space.pritezo.desktop

import androidx.compose.runtime.State

/**
 * Refreshes account files when the previewed saved file is unavailable and refers to an account file.
 */
internal fun refreshAccountFilesIfUnavailable(
    renderer: VxbeDesktopAppRenderer,
    savedFilePreviewState: State<DesktopSavedFilePreviewState?>,
) {
    // A null preview or a null item fails these checks, so nothing is refreshed.
    if (savedFilePreviewState.value?.unavailable == true &&
        savedFilePreviewState.value?.item?.accountFileReference != null
    ) {
        renderer.experience.refreshAccountFiles()
    }
}
