/*
 * Defines the Settings home: its fixed wording, the catalogue of sections, search over those
 * sections, and the small chips and "needs a look" entries built from each area's state. Search
 * narrows the fixed section list by title, description and keywords and keeps the list's order.
 * Each chip builder reads one area's state and returns null, or in two cases a chip every time, to
 * control what a card shows. The scheduled-work chip and the attention list both count through
 * attentionCounts, so a scheduled item in the attention list always goes with the "Needs a look"
 * chip.
 */
package space.pritezo.app.ui.settings

import space.pritezo.app.data.AccountSkillsContent
import space.pritezo.app.data.ScheduleLifecycle
import space.pritezo.app.data.ScheduledTasksContent
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.contentOrNull
import space.pritezo.app.data.lifecycle
import space.pritezo.app.data.needsAttention
import space.pritezo.app.ui.model.CapabilityPreference
import space.pritezo.app.ui.model.CapabilityPreferenceState
import space.pritezo.app.ui.model.ConnectedApp
import space.pritezo.app.ui.model.ConnectedAppAuthorization
import space.pritezo.app.ui.model.MemoryItem
import space.pritezo.app.ui.navigation.AgentRoute

/**
 * Strings owned by the Settings home: the index itself and its
 * "needs a look" entries.
 */
internal object SettingsHomeCopy {
    const val INDEX_TITLE = "Settings"
    const val SEARCH_LABEL = "Find a setting"
    const val SEARCH_EMPTY = "Nothing matches. Try \"memory\", \"apps\", or \"asking\"."
    const val START_HERE_TITLE = "Buddy and you"
    const val START_HERE_DETAIL = "How Buddy works for you, and everything you can change."
    const val ATTENTION_TITLE = "Needs a look"
    const val ALL_CALM = "You're all caught up."

    fun finishConnectingAttention(appName: String): String = "Finish connecting $appName"

    /**
     * Callers in this file pass only counts above zero; a 0 would still take the plural form.
     */
    fun scheduledAttention(count: Int): String = if (count == 1) {
        "1 scheduled job needs a look"
    } else {
        "$count scheduled jobs need a look"
    }
}

/**
 * The list order is the order sections appear, and filterSettingsHomeSections keeps it. Keywords
 * are compared without lowercasing, so they must be stored in lowercase.
 */
val settingsHomeSections: List<SettingsHomeSection> = listOf(
    SettingsHomeSection(
        route = AgentRoute.BuddyCore,
        group = SettingsHomeGroup.BuddyAndYou,
        title = "How Buddy knows you",
        description = "Your name, language, timezone, and what Buddy keeps in mind everywhere you chat.",
        keywords = listOf("name", "language", "timezone", "basics", "instructions", "preferences", "accessibility", "facts")
    ),
    SettingsHomeSection(
        route = AgentRoute.Memory,
        group = SettingsHomeGroup.BuddyAndYou,
        title = "What Buddy remembers",
        description = "Facts Buddy saved from working with you. Review or forget any of them.",
        keywords = listOf("remember", "forget", "memory", "facts", "saved")
    ),
    SettingsHomeSection(
        route = AgentRoute.Capabilities,
        group = SettingsHomeGroup.WorkingTogether,
        title = "What Buddy can use",
        description = "Turn browser, code, workspace, connected account, or scheduled capabilities on or off.",
        keywords = listOf("capability", "browser", "code", "workspace", "apps", "schedule", "on", "off")
    ),
    SettingsHomeSection(
        route = AgentRoute.ConnectedApps,
        group = SettingsHomeGroup.WorkingTogether,
        title = "Connected apps",
        description = "Connect accounts like Gmail or Notion so Buddy can work in them.",
        keywords = listOf("gmail", "connect", "account", "app", "email", "calendar", "github", "notion")
    ),
    SettingsHomeSection(
        route = AgentRoute.ScheduledTasks,
        group = SettingsHomeGroup.WorkingTogether,
        title = "Scheduled work",
        description = "Reminders and repeating jobs. Pause, rename, or delete them here.",
        keywords = listOf("schedule", "reminder", "repeat", "recurring", "pause", "delete", "friday")
    ),
    SettingsHomeSection(
        route = AgentRoute.AccountSkills,
        group = SettingsHomeGroup.WorkingTogether,
        title = "Skills",
        description = "Know-how Buddy has learned or you've added. Browse it or add your own.",
        keywords = listOf("skill", "learn", "browse", "add")
    ),
    SettingsHomeSection(
        route = AgentRoute.Notifications,
        group = SettingsHomeGroup.ThisApp,
        title = "Notifications",
        description = "How Buddy reaches you on screen, by email, or by text.",
        keywords = listOf(
            "notify",
            "alert",
            "push",
            "badge",
            "quiet",
            "emails",
            "inbox",
            "texting",
            "texts",
            "sms",
            "imessage",
            "phone",
            "pairing"
        )
    ),
    SettingsHomeSection(
        route = AgentRoute.Privacy,
        group = SettingsHomeGroup.ThisApp,
        title = "Privacy",
        description = "Choose whether new conversations can be reviewed to improve Buddy.",
        keywords = listOf("privacy", "quality", "safety", "data", "conversation")
    )
)

/**
 * The query is trimmed and lowercased, and a blank query returns every section. A keyword matches
 * when either string contains the other: "emails" matches Notifications by its keyword and
 * Connected apps because it contains "email", and "notion" also matches Capabilities because it
 * contains the keyword "on".
 */
fun filterSettingsHomeSections(query: String): List<SettingsHomeSection> {
    val normalized = query.trim().lowercase()
    if (normalized.isEmpty()) {
        return settingsHomeSections
    }
    return settingsHomeSections.filter { section ->
        section.title.lowercase().contains(normalized) ||
            section.description.lowercase().contains(normalized) ||
            section.keywords.any { keyword ->
                keyword.contains(normalized) || normalized.contains(keyword)
            }
    }
}

/**
 * A scheduled task's detail screen counts as the Scheduled work section; every other route must
 * equal the section's route exactly.
 */
fun AgentRoute.matchesSettingsHomeSection(
    section: SettingsHomeSection
): Boolean = when (this) {
    is AgentRoute.ScheduledTaskDetail -> section.route == AgentRoute.ScheduledTasks
    else -> this == section.route
}

/**
 * An empty list gives no chip rather than "0 saved".
 */
fun memoryHomeChip(memory: List<MemoryItem>): SettingsHomeChip? =
    memory.takeIf { it.isNotEmpty() }?.let { items ->
        SettingsHomeChip(
            text = "${items.size} saved"
        )
    }

/**
 * Only apps with isConnected count, and a count of zero gives no chip.
 */
fun connectedAppsHomeChip(apps: List<ConnectedApp>): SettingsHomeChip? {
    val connectedCount = apps.count { it.isConnected }
    return connectedCount.takeIf { it > 0 }?.let { count ->
        SettingsHomeChip(
            text = "$count connected"
        )
    }
}

/**
 * A chip is always returned; an empty list has no disabled entries, so it shows "All on".
 */
fun capabilityPreferencesHomeChip(settings: List<CapabilityPreference>): SettingsHomeChip {
    val disabledCount = settings.count { it.state == CapabilityPreferenceState.Disabled }
    return if (disabledCount > 0) {
        SettingsHomeChip(
            text = "$disabledCount off"
        )
    } else {
        SettingsHomeChip(
            text = "All on"
        )
    }
}

/**
 * There is no chip when the state has no content or the skill list is empty.
 */
fun skillsHomeChip(state: ScreenState<AccountSkillsContent>): SettingsHomeChip? {
    val count = state.contentOrNull()?.skills?.size
    return count?.takeIf { it > 0 }?.let {
        SettingsHomeChip(
            text = "$count saved"
        )
    }
}

/**
 * The two counts are independent, so one task can add to both needsLook and active.
 */
private fun attentionCounts(content: ScheduledTasksContent): ScheduledAttentionCounts {
    val tasks = content.tasks
    return ScheduledAttentionCounts(
        needsLook = tasks.count { it.needsAttention() },
        active = tasks.count { it.lifecycle == ScheduleLifecycle.Active }
    )
}

/**
 * No content gives null. Otherwise needing a look wins over the active count, so one task needing
 * a look among five active ones shows "Needs a look", not "5 active".
 */
fun scheduledHomeChip(state: ScreenState<ScheduledTasksContent>): SettingsHomeChip? {
    val counts = state.contentOrNull()?.let { attentionCounts(it) } ?: return null
    return when {
        counts.needsLook > 0 -> SettingsHomeChip(text = "Needs a look", attention = true)
        counts.active > 0 -> SettingsHomeChip(text = "${counts.active} active")
        else -> null
    }
}

/**
 * A chip is always returned, showing "On" or "Off" from enabled.
 */
fun notificationsHomeChip(state: NotificationSettingsState): SettingsHomeChip =
    SettingsHomeChip(
        text = if (state.enabled) "On" else "Off"
    )

/**
 * Until confirmedEnabled is known (null), the card gets no chip.
 */
fun aiContentHomeChip(
    state: AiContentObservabilityPreferenceState
): SettingsHomeChip? =
    state.confirmedEnabled?.let { enabled ->
        SettingsHomeChip(text = if (enabled) "On" else "Off")
    }

/**
 * Entries come out in a fixed order: the unfinished app connection first, then scheduled work.
 */
fun settingsAttentionItems(
    connectedAuthorization: ConnectedAppAuthorization?,
    scheduledTasksState: ScreenState<ScheduledTasksContent>
): List<SettingsAttentionItem> = buildList {
    // There is at most one connecting entry, named by the pending authorization's app.
    connectedAuthorization?.let { authorization ->
        add(
            SettingsAttentionItem(
                text = SettingsHomeCopy.finishConnectingAttention(authorization.appName),
                route = AgentRoute.ConnectedApps
            )
        )
    }
    // Without loaded content, or with nothing needing a look, no scheduled entry is added.
    scheduledTasksState.contentOrNull()?.let { content ->
        val needsLook = attentionCounts(content).needsLook
        if (needsLook > 0) {
            add(
                SettingsAttentionItem(
                    text = SettingsHomeCopy.scheduledAttention(needsLook),
                    route = AgentRoute.ScheduledTasks
                )
            )
        }
    }
}
