/*
 * Possible results of restoring a reading position: a scroll target with index, offset and a
 * latest-following flag, or one of four states that carry no data.
 */
package space.pritezo.desktop

sealed interface DesktopReadingRestoration {
    data class Scroll(
        val index: Int,
        val offset: Int,
        val followingLatest: Boolean,
    ) : DesktopReadingRestoration

    data object LoadEarlier : DesktopReadingRestoration
    data object RetryEarlier : DesktopReadingRestoration
    data object Missing : DesktopReadingRestoration
    data object Waiting : DesktopReadingRestoration
}
