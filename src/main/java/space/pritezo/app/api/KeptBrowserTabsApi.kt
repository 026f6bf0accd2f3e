/*
 * Suspending calls to list kept browser tabs and request closing one tab by its reference string.
 */
package space.pritezo.app.api

interface KeptBrowserTabsApi {
  suspend fun listKeptBrowserTabs(): ListKeptBrowserTabsResponseDto
  suspend fun requestKeptBrowserTabClose(ref: String): RequestBrowserTabCloseResponseDto
}
