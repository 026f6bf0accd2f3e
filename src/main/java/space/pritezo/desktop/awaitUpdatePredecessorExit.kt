/*
 * Suspends in DesktopUpdateHandoff.awaitPredecessorExit and returns its wait result unchanged.
 */
package space.pritezo.desktop

internal suspend fun awaitUpdatePredecessorExit(): DesktopUpdatePredecessorWait =
    DesktopUpdateHandoff.awaitPredecessorExit()
