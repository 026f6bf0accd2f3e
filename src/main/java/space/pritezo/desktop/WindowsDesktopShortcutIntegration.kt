/*
 * Points Windows shell-link shortcuts found under the search roots at the preferred executable,
 * and reports whether every shortcut was handled and which version directories shortcuts still
 * reference. reconcile builds one deadline from the injected clock and budget, lists the shortcut
 * files, and passes each one to reconcileShortcut until time runs out. Each step's completion flag
 * is ANDed into the result, and its optional directory goes into an insertion-ordered set.
 */
package space.pritezo.desktop

import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Points Windows desktop shortcuts that still target a receipted update version or an acknowledged
 * previous executable at the preferred executable, within a fixed time budget.
 */
internal class WindowsDesktopShortcutIntegration(
    private val isWindows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows"),
    private val shortcutRoots: () -> List<DesktopShortcutSearchRoot> = ::windowsDesktopShortcutRoots,
    private val shellLinks: DesktopShellLinkAccess = JnaDesktopShellLinkAccess,
    private val monotonicNanos: () -> Long = System::nanoTime,
    private val reconciliationBudgetNanos: Long = TimeUnit.SECONDS.toNanos(DESKTOP_SHORTCUT_RECONCILIATION_BUDGET_SECONDS),
) : DesktopShortcutIntegration {
    override fun reconcile(
        installRoot: Path,
        preferredExecutable: Path,
        acknowledgedPreviousExecutables: Set<Path>,
    ): DesktopShortcutReconciliation {
        // Off Windows, or when the preferred executable yields no version directory under
        // installRoot, nothing is attempted and the result counts as complete.
        if (!isWindows) return DesktopShortcutReconciliation(true)
        val preferredVersionDirectory = desktopVxbeVersionDirectory(preferredExecutable, installRoot)
            ?: return DesktopShortcutReconciliation(true)
        val deadline = DesktopShortcutSearchDeadline(monotonicNanos, reconciliationBudgetNanos)
        // A listing that throws or returns null makes the whole pass incomplete, with no
        // referenced directories.
        val shortcuts = runCatching { desktopShortcutFiles(shortcutRoots(), deadline) }.getOrElse {
            return DesktopShortcutReconciliation(false)
        } ?: return DesktopShortcutReconciliation(false)
        var complete = true
        val referencedDirectories = linkedSetOf<Path>()
        for (shortcut in shortcuts) {
            // The deadline is checked only before each shortcut, so one slow inspect or retarget
            // can overrun the budget; the shortcuts left over are skipped and the result is
            // incomplete.
            if (deadline.exhausted()) {
                complete = false
                break
            }
            val step = reconcileShortcut(shortcut, installRoot, preferredExecutable, preferredVersionDirectory, acknowledgedPreviousExecutables)
            complete = complete && step.complete
            step.referencedVersionDirectory?.let(referencedDirectories::add)
        }
        return DesktopShortcutReconciliation(complete, referencedDirectories)
    }

    private fun reconcileShortcut(
        shortcut: Path,
        installRoot: Path,
        preferredExecutable: Path,
        preferredVersionDirectory: Path,
        acknowledgedPreviousExecutables: Set<Path>,
    ): DesktopShortcutStep {
        // A link that cannot be inspected is incomplete; one with no target is left alone and
        // counts as complete.
        val record = runCatching { shellLinks.inspect(shortcut) }.getOrNull()
            ?: return DesktopShortcutStep(complete = false)
        val target = record.target ?: return DesktopShortcutStep(complete = true)
        val currentVersionDirectory = desktopVxbeVersionDirectory(target, installRoot)
        val isAcknowledgedPredecessor = acknowledgedPreviousExecutables.any { target.sameWindowsPath(it) }
        val isReceiptedUpdateVersion = currentVersionDirectory?.let(::desktopInstallReceiptVersion) != null
        // Only links aimed at a receipted version directory or at an acknowledged previous
        // executable are touched; every other link is complete and adds no directory.
        if (!isReceiptedUpdateVersion && !isAcknowledgedPredecessor) {
            return DesktopShortcutStep(complete = true)
        }
        if (target.sameWindowsPath(preferredExecutable)) {
            return DesktopShortcutStep(complete = true, referencedVersionDirectory = preferredVersionDirectory)
        }
        val retargeted = runCatching { shellLinks.retarget(shortcut, record, preferredExecutable) }.isSuccess
        return if (retargeted) {
            DesktopShortcutStep(complete = true, referencedVersionDirectory = preferredVersionDirectory)
        } else {
            // A failed retarget keeps the old version directory in the referenced set, so the
            // result still reports it.
            DesktopShortcutStep(complete = false, referencedVersionDirectory = currentVersionDirectory)
        }
    }
}
