package space.pritezo.desktop

/**
 * Keeps only the thread appearances of the given sessions for the account, if one is set.
 */
internal fun retainCurrentThreadAppearances(
    renderer: VxbeDesktopAppRenderer,
    accountId: String?,
    currentSessionIds: Set<String>,
) {
    // A null account skips pruning; an empty session set is still passed on.
    accountId?.let {
        renderer.presentation.preferencesStore.retainThreadAppearances(it, currentSessionIds)
    }
}
