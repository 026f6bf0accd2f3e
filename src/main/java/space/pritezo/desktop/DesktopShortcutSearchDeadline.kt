/*
 * Fixes the deadline at construction; exhausted compares differences, so counter wraparound is
 * tolerated.
 */
package space.pritezo.desktop

internal class DesktopShortcutSearchDeadline(
  private val monotonicNanos: () -> Long,
  budgetNanos: Long,
) {
  private val deadlineNanos = monotonicNanos() + budgetNanos

  fun exhausted(): Boolean = monotonicNanos() - deadlineNanos >= 0
}
