package space.pritezo.desktop

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import space.pritezo.app.data.SessionSwitcherState
import space.pritezo.app.ui.navigation.AgentRoute
import space.pritezo.app.ui.state.AccountSetupStatus

// Minimum window width for the conversation-and-rail layout.
private const val DESKTOP_TWO_PANE_MIN_WIDTH_DP = 920f

/**
 * Widths below 920 use Focus; exactly 920 and wider get the conversation and rail.
 */
internal fun desktopPaneMode(widthDp: Float): DesktopPaneMode =
  if (widthDp < DESKTOP_TWO_PANE_MIN_WIDTH_DP) DesktopPaneMode.Focus else DesktopPaneMode.ConversationAndRail

// Setup only gates a resolved buddy account outside the privacy route.
internal fun desktopSetupGate(
  buddyAccessResolved: Boolean,
  hasBuddyAccess: Boolean,
  accountSetup: AccountSetupStatus,
  route: AgentRoute,
): DesktopSetupGate {
  // No gate while buddy access is unresolved or absent, and never on Privacy, so setup cannot
  // block that route.
  if (!buddyAccessResolved || !hasBuddyAccess || route == AgentRoute.Privacy) return DesktopSetupGate.None
  return when (accountSetup) {
    AccountSetupStatus.Done -> DesktopSetupGate.None
    AccountSetupStatus.Pending -> DesktopSetupGate.FinishSetup
    // Both give Retry; desktopSetupRetryDetail picks the connection wording for Unreachable only.
    AccountSetupStatus.Unknown, AccountSetupStatus.Unreachable -> DesktopSetupGate.Retry
    AccountSetupStatus.Unresolved -> DesktopSetupGate.Holding
  }
}

/**
 * Evaluated as Home so the Privacy exemption never applies; true for every gate except None.
 */
internal fun desktopSetupHoldsWorkspace(
  buddyAccessResolved: Boolean,
  hasBuddyAccess: Boolean,
  accountSetup: AccountSetupStatus,
): Boolean =
  desktopSetupGate(buddyAccessResolved, hasBuddyAccess, accountSetup, AgentRoute.Home) != DesktopSetupGate.None

/**
 * Only Unreachable mentions the connection; every other status gets the generic wording.
 */
internal fun desktopSetupRetryDetail(accountSetup: AccountSetupStatus): String =
  if (accountSetup == AccountSetupStatus.Unreachable) {
    "Check your connection and try again."
  } else {
    "Try again in a moment."
  }

internal fun desktopWorkspaceReady(
  initialConversationLoadComplete: Boolean,
  initialConversationRendered: Boolean,
  buddyAccessResolved: Boolean = false,
  hasBuddyAccess: Boolean = true,
  setupGate: DesktopSetupGate = DesktopSetupGate.None,
): Boolean =
  when (setupGate) {
    // Only a still-resolving setup keeps the workspace from being ready.
    DesktopSetupGate.Holding -> false
    // These gates count as ready whatever the conversation load state is.
    DesktopSetupGate.FinishSetup, DesktopSetupGate.Retry -> true
    // A resolved user without access is ready at once; otherwise the first conversation must be
    // both loaded and rendered.
    DesktopSetupGate.None ->
      (buddyAccessResolved && !hasBuddyAccess) || (initialConversationLoadComplete && initialConversationRendered)
  }

// The live session runs only with buddy access, after the first conversation load and outside setup.
internal fun desktopLiveSessionShouldRun(
  buddyAccess: Boolean,
  initialConversationLoadComplete: Boolean,
  setupGated: Boolean = false,
): Boolean = buddyAccess && initialConversationLoadComplete && !setupGated

/**
 * Full weekday and month name with an unpadded day and no year, localized by the given locale.
 */
internal fun desktopRoomDateLabel(
  date: LocalDate,
  locale: Locale = Locale.getDefault(),
): String = date.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", locale))

// Visible only once the first load is complete, the switcher is neither loading nor showing a
// message, and it lists exactly one thread, which is the selected one.
internal fun desktopFirstConversationIntroductionVisible(
  initialConversationLoadComplete: Boolean,
  sessionSwitcher: SessionSwitcherState,
): Boolean =
  initialConversationLoadComplete &&
    !sessionSwitcher.loading &&
    sessionSwitcher.message == null &&
    (sessionSwitcher.threads.singleOrNull()?.let { onlyThread ->
      onlyThread.session.sessionId == sessionSwitcher.selectedSessionId
    } ?: false)

// A resolved user without buddy access is routed to Privacy; otherwise the current route stays.
internal fun desktopRouteForBuddyAccess(
  currentRoute: AgentRoute,
  buddyAccessResolved: Boolean,
  hasBuddyAccess: Boolean,
): AgentRoute =
  if (buddyAccessResolved && !hasBuddyAccess) AgentRoute.Privacy else currentRoute

// Near latest means the last row is the tail item and its bottom is within the tolerance of the
// viewport end.
internal fun desktopConversationIsNearLatest(
  totalItems: Int,
  tailItemIndex: Int?,
  tailItemBottomOffset: Int?,
  viewportEndOffset: Int,
  tolerancePx: Int,
): Boolean =
  totalItems == 0 ||
    (tailItemIndex == totalItems - 1 &&
      tailItemBottomOffset != null &&
      tailItemBottomOffset <= viewportEndOffset + tolerancePx.coerceAtLeast(0))

// How far the expected tail row extends past the viewport end, in pixels; 0 when it isn't measured.
internal fun desktopConversationTailOvershootPx(
  tailItemIndex: Int?,
  expectedTailIndex: Int,
  tailItemOffset: Int?,
  tailItemSize: Int?,
  viewportEndOffset: Int,
): Int {
  // An unmeasured row, or a different row at the tail, reports no overshoot.
  if (tailItemIndex == null || tailItemIndex != expectedTailIndex || tailItemOffset == null || tailItemSize == null) {
    return 0
  }
  // For example, offset 900 plus size 150 against a viewport end of 1000 gives 50; a row ending
  // inside the viewport gives 0, never a negative value.
  return (tailItemOffset + tailItemSize - viewportEndOffset).coerceAtLeast(0)
}

// Follows a changed latest entry only while the reader is at the latest: an update of the same
// entry snaps, a new entry animates.
internal fun desktopConversationFollowAction(
  initialConversationSettled: Boolean,
  readerFollowingLatest: Boolean,
  previousLatestEntryId: String?,
  latestEntryId: String?,
  latestEntryContentChanged: Boolean,
): DesktopConversationFollowAction =
  when {
    // These preconditions win over any entry change.
    !initialConversationSettled || !readerFollowingLatest -> DesktopConversationFollowAction.None
    // An id change with no content change still does nothing.
    latestEntryId == null || !latestEntryContentChanged -> DesktopConversationFollowAction.None
    // A previous id of null differs from a non-null latest id, so the first entry animates.
    previousLatestEntryId == latestEntryId -> DesktopConversationFollowAction.Snap
    else -> DesktopConversationFollowAction.Animate
  }
