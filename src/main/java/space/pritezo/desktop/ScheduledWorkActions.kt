package space.pritezo.desktop

/** Callbacks the scheduled-work sections invoke. */
internal data class ScheduledWorkActions(
    val openDetail: (String) -> Unit,
    val askBuddy: (String) -> Unit,
    val pause: (String, String) -> Unit,
    val resume: (String, String) -> Unit,
    val delete: (String, String) -> Unit,
    val runNow: (String, String) -> Unit,
)
