package space.pritezo.desktop

/**
 * These states are private to this file, so only code here can use them.
 */
private enum class WorkspaceLifecycle {
    Open,
    Loading,
    Saving,
    SavedForExit,
    Closed,
}
