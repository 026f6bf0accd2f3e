package space.pritezo.app.ui.settings

import space.pritezo.app.api.PublicKeptBrowserTabDto

internal fun keptBrowserTabRowStatus(
    tab: PublicKeptBrowserTabDto,
    closingRef: String?,
): KeptBrowserTabRowStatus =
    when {
        // A recorded close request outranks the local closingRef, so a tab matching both still
        // shows as CloseRequested.
        tab.closeRequestedAt != null -> KeptBrowserTabRowStatus.CloseRequested
        tab.ref == closingRef -> KeptBrowserTabRowStatus.Closing
        else -> KeptBrowserTabRowStatus.Open
    }
