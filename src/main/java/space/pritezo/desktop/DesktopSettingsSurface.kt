/*
 * Draws the desktop Settings screen as layers: a calm living-current backdrop fills the window,
 * and a row on top holds a searchable index sidebar, a hairline divider and the content for the
 * current route. The search text is remembered in DesktopSettingsSurface and passed down to the
 * index pane, which filters sections, adds group headers only while browsing, and asks
 * desktopYouChipFor for each row's live label. Clicking a row or an attention item only calls
 * onOpenRoute with that item's route. The index row that is drawn selected, and the renderer
 * DesktopSettingsRoutes picks, both follow state.route. DesktopSettingsStartHere separately builds
 * a start page from attention items, the plan summary and, when updates are enabled, the update
 * card.
 */
package space.pritezo.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import space.pritezo.app.data.ScheduledTasksContent
import space.pritezo.app.data.ScreenState
import space.pritezo.app.ui.model.ConnectedAppAuthorization
import space.pritezo.app.ui.model.UsageSnapshot
import space.pritezo.app.ui.navigation.AgentRoute
import space.pritezo.app.ui.settings.SettingsAttentionItem
import space.pritezo.app.ui.settings.SettingsHomeChip
import space.pritezo.app.ui.settings.SettingsHomeSection
import space.pritezo.app.ui.settings.SettingsScreenCopy
import space.pritezo.app.ui.settings.aiContentHomeChip
import space.pritezo.app.ui.settings.capabilityPreferencesHomeChip
import space.pritezo.app.ui.settings.connectedAppsHomeChip
import space.pritezo.app.ui.settings.filterSettingsHomeSections
import space.pritezo.app.ui.settings.matchesSettingsHomeSection
import space.pritezo.app.ui.settings.memoryHomeChip
import space.pritezo.app.ui.settings.notificationsHomeChip
import space.pritezo.app.ui.settings.scheduledHomeChip
import space.pritezo.app.ui.settings.settingsAttentionItems
import space.pritezo.app.ui.settings.skillsHomeChip

const val SCHEDULE_MODE_ONE_TIME = "one_time"

/**
 * Lays out the whole settings surface; the only local state is the search query, and everything
 * else comes from the route state and actions passed in.
 */
@Composable
internal fun DesktopSettingsSurface(
    state: DesktopSettingsRouteState,
    actions: DesktopSettingsRouteActions,
    darkTheme: Boolean,
) {
    // Settings has its own sidebar (the index), drawn over the living current.
    var settingsQuery by remember { mutableStateOf("") }
    // Box draws its children in order, so the backdrop drawn first stays beneath the sidebar and
    // content row.
    Box(modifier = Modifier.fillMaxSize()) {
        // The backdrop always uses the Calm presence here, whatever the conversation is doing
        // elsewhere.
        DesktopLivingCurrent(
            presence = DesktopConversationPresence.Calm,
            darkTheme = darkTheme,
            modifier = Modifier.fillMaxSize(),
        )
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The sidebar has a fixed width of utilityRailWidth; the section slices it receives
            // are used only to build the live chips on its rows.
            DesktopSettingsIndexPane(
                route = state.route,
                query = settingsQuery,
                onQueryChange = { settingsQuery = it },
                memory = state.memory,
                connectedApps = state.connectedApps,
                capabilityPreferences = state.capabilityPreferences,
                appSettings = state.appSettings,
                skills = state.skills,
                scheduledWork = state.scheduledWork,
                onOpenRoute = actions.onOpenRoute,
                modifier = Modifier
                    .width(VxbeDesktopSpacing.utilityRailWidth)
                    .fillMaxHeight(),
            )
            // A one-hairline-wide vertical divider at 40% alpha of outlineVariant separates the
            // index from the content.
            Box(
                modifier = Modifier
                    .width(VxbeDesktopSpacing.hairline)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)),
            )
            // weight(1f) gives the content every pixel of width left after the fixed rail and the
            // divider.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // The content area depends only on state.route, not on the search query, so
                // filtering the index never changes what is shown here.
                DesktopSettingsRoutes(state = state, actions = actions)
            }
        }
    }
}

@Composable
private fun DesktopSettingsRoutes(
    state: DesktopSettingsRouteState,
    actions: DesktopSettingsRouteActions,
) {
    // Routes are split into three groups, and each renderer gets only the state slices it needs.
    // desktopYouChipFor uses a when expression with no else over the same thirteen routes, so any
    // new AgentRoute has to be placed there as well as here.
    when (state.route) {
        // Work-style routes, including the Settings start route itself, go to WorkRoute, which is
        // the only renderer given usage and updates.
        AgentRoute.Settings,
        AgentRoute.ScheduledTasks,
        AgentRoute.Home,
        AgentRoute.Files,
        is AgentRoute.LiveHandoff,
        is AgentRoute.ScheduledTaskDetail,
        -> DesktopSettingsRouteRenderers.WorkRoute(
            route = state.route,
            usage = state.usage,
            connectedApps = state.connectedApps,
            scheduledWork = state.scheduledWork,
            updates = state.updates,
            onOpenRoute = actions.onOpenRoute,
            onBack = actions.onBack,
        )

        // RelationshipRoute is the only renderer given buddyCore.
        AgentRoute.Memory,
        AgentRoute.ConnectedApps,
        AgentRoute.Capabilities,
        AgentRoute.BuddyCore,
        -> DesktopSettingsRouteRenderers.RelationshipRoute(
            route = state.route,
            memory = state.memory,
            buddyCore = state.buddyCore,
            connectedApps = state.connectedApps,
            capabilityPreferences = state.capabilityPreferences,
            onBack = actions.onBack,
        )

        // Privacy and Notifications both read from appSettings; AccountSkills reads skills.
        AgentRoute.Privacy,
        AgentRoute.Notifications,
        AgentRoute.AccountSkills,
        -> DesktopSettingsRouteRenderers.PreferenceRoute(
            route = state.route,
            appSettings = state.appSettings,
            skills = state.skills,
            onBack = actions.onBack,
        )
    }
}

/**
 * The settings index: a sidebar that lists the sections matching the search
 * query, each with a one-line description. A small live label per row hints
 * whether that section has something for you right now.
 */
@Composable
private fun DesktopSettingsIndexPane(
    route: AgentRoute,
    query: String,
    onQueryChange: (String) -> Unit,
    memory: DesktopMemorySection,
    connectedApps: DesktopConnectedAppsSection,
    capabilityPreferences: DesktopCapabilityPreferencesSection,
    appSettings: DesktopAppSettingsSection,
    skills: DesktopSkillsSection,
    scheduledWork: DesktopScheduledWorkSection,
    onOpenRoute: (AgentRoute) -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding, so the padding lies inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The title and search field sit inside the scrolling column, so they scroll out of view
        // with a long list.
        DesktopSettingsIndexSearch(query = query, onQueryChange = onQueryChange)

        // The section list is filtered again on every recomposition from the current query.
        val sections = filterSettingsHomeSections(query)
        // When nothing matches, this hint is shown and the loop below draws no rows.
        if (sections.isEmpty()) {
            Text(
                text = "Nothing matches. Try \"memory\", \"apps\", or \"asking\".",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
            )
        }

        // Holds the group of the last header drawn. A header is emitted whenever the group
        // changes, so same-group sections must be adjacent: groups A, A, B, A would show header A
        // twice.
        var lastGroup: Any? = null
        // isNotBlank means a query of only spaces still counts as browsing, so headers appear for
        // it.
        val searching = query.isNotBlank()
        sections.forEach { section ->
            // Group headers only show while browsing, not while searching.
            if (!searching && section.group != lastGroup) {
                // lastGroup is only updated while browsing; during a search it stays null because
                // no headers are drawn.
                lastGroup = section.group
                Text(
                    text = section.group.label,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .padding(start = 10.dp, top = 14.dp, bottom = 4.dp),
                )
            }
            // Null for sections without a live summary, in which case the row shows no chip.
            val chip = desktopYouChipFor(
                section = section,
                memory = memory,
                connectedApps = connectedApps,
                capabilityPreferences = capabilityPreferences,
                appSettings = appSettings,
                skills = skills,
                scheduledWork = scheduledWork,
            )
            // The click lambda is remembered with section and onOpenRoute as keys, so it is
            // rebuilt only when either one changes.
            DesktopSettingsIndexRow(
                section = section,
                chip = chip,
                selected = route.matchesSettingsHomeSection(section),
                onClick = remember(section, onOpenRoute) { { onOpenRoute(section.route) } },
            )
        }
    }
}

/**
 * Emits the title and field as siblings straight into the caller's column, so they also get its
 * 2dp spacing.
 */
@Composable
private fun DesktopSettingsIndexSearch(
    query: String,
    onQueryChange: (String) -> Unit,
) {
    Text(
        text = "Settings",
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(start = 10.dp, bottom = 10.dp),
    )
    // The leading search icon is decorative and has no content description; Enter handling goes
    // through desktopFormKeys with MoveNext behavior.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        placeholder = { Text("Search settings") },
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
        singleLine = true,
        shape = VxbeDesktopShapes.compactControl,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .desktopFormKeys(enterBehavior = DesktopFormEnterBehavior.MoveNext),
    )
}

/** The little live label on a row: what this section holds for you right now. */
private fun desktopYouChipFor(
    section: SettingsHomeSection,
    memory: DesktopMemorySection,
    connectedApps: DesktopConnectedAppsSection,
    capabilityPreferences: DesktopCapabilityPreferencesSection,
    appSettings: DesktopAppSettingsSection,
    skills: DesktopSkillsSection,
    scheduledWork: DesktopScheduledWorkSection,
): SettingsHomeChip? = when (section.route) {
    // Each section route maps to one chip builder, which is passed only its own slice of state.
    AgentRoute.Memory -> memoryHomeChip(memory.items)
    AgentRoute.ConnectedApps -> connectedAppsHomeChip(connectedApps.apps)
    AgentRoute.Capabilities -> capabilityPreferencesHomeChip(capabilityPreferences.preferences)
    AgentRoute.AccountSkills -> skillsHomeChip(skills.state)
    AgentRoute.ScheduledTasks -> scheduledHomeChip(scheduledWork.state)
    AgentRoute.Notifications -> notificationsHomeChip(appSettings.notifications)
    // The Privacy chip reflects the AI content observability setting rather than a general privacy
    // summary.
    AgentRoute.Privacy -> aiContentHomeChip(appSettings.aiContentObservability)
    // These routes have no per-row summary and return null.
    AgentRoute.Home,
    AgentRoute.BuddyCore,
    AgentRoute.Files,
    AgentRoute.Settings,
    is AgentRoute.LiveHandoff,
    is AgentRoute.ScheduledTaskDetail,
    -> null
}

@Composable
private fun DesktopSettingsIndexRow(
    section: SettingsHomeSection,
    chip: SettingsHomeChip?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected row gets a nearly opaque surface and a hairline border. An unselected row is
    // transparent with no border, so the backdrop shows through it.
    Surface(
        onClick = onClick,
        shape = VxbeDesktopShapes.navigationItem,
        color = if (selected) {
            MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
        } else {
            Color.Transparent
        },
        border = if (selected) {
            BorderStroke(
                width = VxbeDesktopSpacing.hairline,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
            )
        } else {
            null
        },
        modifier = Modifier
            .fillMaxWidth()
            .pointerHoverIcon(PointerIcon.Hand),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // weight(1f) lets the title take the width the chip leaves, so a long title is cut
                // off with an ellipsis instead of pushing the chip off the row.
                Text(
                    text = section.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // With no chip, the title spans the full width of the row.
                chip?.let { DesktopSettingsChipView(it) }
            }
            // The description may wrap to two lines before it is cut off with an ellipsis.
            Text(
                text = section.description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun DesktopSettingsChipView(chip: SettingsHomeChip) {
    // The attention flag switches both the background and the text to the error-container pair, so
    // they always contrast with each other. The 8dp start padding keeps the chip off the end of
    // the title.
    Surface(
        shape = VxbeDesktopShapes.compactControl,
        color = if (chip.attention) {
            MaterialTheme.colorScheme.errorContainer
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
        modifier = Modifier.padding(start = 8.dp),
    ) {
        Text(
            text = chip.text,
            style = MaterialTheme.typography.labelSmall,
            color = if (chip.attention) {
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}

/**
 * The Settings start page: anything that needs a look, the plan summary, and
 * the update card when updates are enabled.
 */
@Composable
internal fun DesktopSettingsStartHere(
    usage: UsageSnapshot,
    connectedAuthorization: ConnectedAppAuthorization?,
    scheduledTasksState: ScreenState<ScheduledTasksContent>,
    updates: DesktopUpdatesSection,
    onOpenRoute: (AgentRoute) -> Unit,
) {
    // The whole start page scrolls as one column with 28dp padding and 16dp gaps between items.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(text = "Buddy and you", style = MaterialTheme.typography.headlineMedium)
        Text(
            text = "How Buddy works for you, and everything you can change.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Attention items come only from the connected-app authorization and the scheduled-tasks
        // state; usage and updates play no part in this list.
        val attentionItems = settingsAttentionItems(
            connectedAuthorization = connectedAuthorization,
            scheduledTasksState = scheduledTasksState,
        )
        // An empty list gives the caught-up message in place of the "Needs a look" heading.
        if (attentionItems.isEmpty()) {
            Text(
                text = "You're all caught up.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Text(
                text = "Needs a look",
                style = MaterialTheme.typography.titleMedium,
            )
            // Each row's click lambda is remembered, keyed on the item and onOpenRoute, and opens
            // that item's route.
            attentionItems.forEach { item ->
                DesktopSettingsAttentionRow(
                    item = item,
                    onClick = remember(item, onOpenRoute) { { onOpenRoute(item.route) } },
                )
            }
        }
        // The plan card shows the plan name with a summary line built from the same usage
        // snapshot.
        Surface(
            shape = VxbeDesktopShapes.workSurface,
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(text = usage.planName, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = SettingsScreenCopy.planSummary(usage),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The update card is shown only when updates are enabled.
        if (updates.enabled) {
            DesktopUpdatesCard(updates)
        }
        // The trailing space is the 16dp arrangement gap plus this 16dp spacer plus the 28dp
        // bottom padding, 60dp in all below the last card.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * The update card: the app version, one line about the updater's state, and
 * the action for that state. A critical pending restart is tinted.
 */
@Composable
private fun DesktopUpdatesCard(updates: DesktopUpdatesSection) {
    // The updater state is read once so the tint, the detail line and the action all reflect the
    // same value.
    val state = updates.state
    // Only a ReadyToRestart state flagged critical gives true. For any other state the safe cast
    // yields null, and null == true is false.
    val critical = (state as? DesktopUpdateState.ReadyToRestart)?.critical == true
    // A critical restart tints the card with error container at 60% alpha; every other case uses
    // surfaceVariant.
    Surface(
        shape = VxbeDesktopShapes.workSurface,
        color = if (critical) {
            MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.6f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column fill the width that the action on the right does not
            // use.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The title is built from the app version string.
                Text(
                    text = DesktopUpdateCopy.cardTitle(updates.appVersion),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = DesktopUpdateRenderer.detail(state),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The control shown on the right, if any, is decided by DesktopUpdateRenderer from the
            // state and the section.
            DesktopUpdateRenderer.Action(state, updates)
        }
    }
}

@Composable
private fun DesktopSettingsAttentionRow(
    item: SettingsAttentionItem,
    onClick: () -> Unit,
) {
    // Unlike index rows, attention rows always have a border and a nearly opaque surface, since
    // they are never selected.
    Surface(
        onClick = onClick,
        shape = VxbeDesktopShapes.workSurface,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
        border = BorderStroke(
            width = VxbeDesktopSpacing.hairline,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
        ),
        modifier = Modifier
            .fillMaxWidth()
            .pointerHoverIcon(PointerIcon.Hand),
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) keeps the arrow pinned to the right end whatever the text length.
            Text(
                text = item.text,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // The arrow is decorative, and its AutoMirrored version flips to point the other way
            // in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.66f),
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
