/*
 * Enumerates the five states a workspace's lifecycle can take.
 */
package space.pritezo.desktop

internal enum class WorkspaceLifecycle {
    Open,
    Loading,
    Saving,
    SavedForExit,
    Closed,
}
