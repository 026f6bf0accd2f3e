/*
 * Decides how a kept browser tab row appears. A tab whose ref matches the one being closed shows
 * Closing; any other tab shows Open.
 */
package space.pritezo.app.ui.settings

import space.pritezo.app.api.PublicKeptBrowserTabDto

internal enum class KeptBrowserTabRowStatus {
    Open,
    Closing,
    CloseRequested,
}

internal fun keptBrowserTabRowStatus(
    tab: PublicKeptBrowserTabDto,
    closingRef: String?,
): KeptBrowserTabRowStatus =
    when {
        // This check comes first, so a requested close outranks a matching closingRef.
        tab.closeRequestedAt != null -> KeptBrowserTabRowStatus.CloseRequested
        tab.ref == closingRef -> KeptBrowserTabRowStatus.Closing
        else -> KeptBrowserTabRowStatus.Open
    }
