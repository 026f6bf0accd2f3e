/*
 * Builds the pieces of the desktop connected-apps screen: a summary card with the connected count,
 * plain and advanced section headings, and one row per app. Each app row combines an icon mark, a
 * details column with status pills, and an action control picked from the app's lifecycle.
 * Connect, disconnect and advanced toggling go out through callbacks, so the caller owns all state
 * and recomposes with new values. Status and button text come from two label helpers whose branch
 * order decides which condition wins when several hold at once.
 */
package space.pritezo.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import space.pritezo.app.ui.model.ConnectedApp
import space.pritezo.app.ui.model.ConnectedAppAvailability
import space.pritezo.app.ui.model.ConnectedAppLifecycle
import space.pritezo.app.ui.model.ConnectedAppSetupKind
import space.pritezo.app.ui.model.ConnectionRequirement
import space.pritezo.app.ui.settings.ConnectedAppsScreenCopy

/**
 * Holds no fields, so everything on screen comes from the arguments passed to each composable.
 */
internal object DesktopConnectedAppRenderer {
    /**
     * connectedCount drives both the pill text and its tint: 0 gives the neutral surfaceVariant
     * pill, and any positive count gives the bronze connected style.
     */
    @Composable
    fun ReachSummary(connectedCount: Int) {
        Surface(
            shape = VxbeDesktopShapes.workSurface,
            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f),
            border = BorderStroke(
                VxbeDesktopSpacing.hairline,
                VxbeDesktopColors.bronzeGlow.copy(alpha = 0.70f),
            ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(VxbeDesktopSpacing.comfortable),
                horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.contentInset),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content lambda is empty, so this 4 by 52 dp surface draws only a bronze
                // accent bar at the card's leading edge.
                Surface(
                    modifier = Modifier.width(4.dp).height(52.dp),
                    shape = VxbeDesktopShapes.compactControl,
                    color = VxbeDesktopColors.bronze,
                ) { }
                // weight(1f) gives the text column all leftover width, which keeps the status pill
                // pinned at the trailing end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("Your apps", style = MaterialTheme.typography.titleLarge)
                    Text(
                        text = "Connected apps are available when your request calls for them.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                StatusPill(
                    label = ConnectedAppsScreenCopy.reachCount(connectedCount),
                    connected = connectedCount > 0,
                )
            }
        }
    }

    /**
     * The label takes the spare width through weight, so the count digits always sit at the
     * trailing edge.
     */
    @Composable
    fun SectionHeading(label: String, count: Int) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = VxbeDesktopSpacing.tight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(count.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        }
    }

    /**
     * Expansion state is not kept here: the caller flips it in onToggle and passes the new
     * expanded value back. count shows only in the collapsed label, so count 3 gives "Show
     * advanced (3)" and expanded gives "Hide advanced".
     */
    @Composable
    fun AdvancedHeading(
        count: Int,
        expanded: Boolean,
        onToggle: () -> Unit,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = VxbeDesktopSpacing.tight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Advanced", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    text = "API KEY",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            VxbeTextButton(onClick = onToggle) {
                Text(if (expanded) "Hide advanced" else "Show advanced ($count)")
            }
        }
    }

    /**
     * onConnect receives the app id, but onDisconnect takes no argument, so the caller must bind
     * it to this app. A divider follows every row, including the last one.
     */
    @Composable
    fun AppRow(
        app: ConnectedApp,
        onConnect: (String) -> Unit,
        onDisconnect: () -> Unit,
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = VxbeDesktopSpacing.contentInset),
                horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.contentInset),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIdentityMark(app)
                AppDetails(app, modifier = Modifier.weight(1f))
                AppAction(app, onConnect, onDisconnect)
            }
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
            )
        }
    }

    @Composable
    private fun AppIdentityMark(app: ConnectedApp) {
        // The placeholder check below needs both the bundled asset lookup and the icon URL lookup
        // to return null. If either one resolves, the raised surface is used whatever the
        // connection state.
        val icon = desktopConnectedAppIconAsset(app.iconKey)
        Surface(
            modifier = Modifier.size(46.dp),
            shape = VxbeDesktopShapes.navigationItem,
            // Apps without any icon art get a tinted placeholder background.
            color = if (icon == null && desktopConnectedAppIconUrl(app.iconUrl) == null) {
                // A connected placeholder uses bronzeWhisper, the same background StatusPill uses
                // for its connected style.
                if (app.isConnected) VxbeDesktopColors.bronzeWhisper else MaterialTheme.colorScheme.surfaceVariant
            } else {
                VxbeDesktopColors.raisedSurface
            },
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            DesktopConnectedAppIcon(app)
        }
    }

    @Composable
    private fun AppDetails(app: ConnectedApp, modifier: Modifier) {
        // The last-used line and the operation message appear only when their values are non-null.
        // The message is drawn in the error colour.
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight), verticalAlignment = Alignment.CenterVertically) {
                Text(app.name, style = MaterialTheme.typography.titleMedium)
                StatusPill(label = appStatusLabel(app), connected = app.isConnected)
                // This pill always uses the neutral style, because it marks how the app is set up,
                // not whether it is connected.
                if (app.setupKind == ConnectedAppSetupKind.ApiKey) {
                    StatusPill(label = "API KEY", connected = false)
                }
            }
            Text(app.whatItCanDo, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            app.lastUsedLabel?.let { lastUsed ->
                Text(lastUsed, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            app.operationMessage?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
            }
        }
    }

    @Composable
    private fun AppAction(
        app: ConnectedApp,
        onConnect: (String) -> Unit,
        onDisconnect: () -> Unit,
    ) {
        // Exactly one control, or none, fills the trailing action slot. Which one depends only on
        // lifecycle, plus availability for the Available and NeedsAttention states.
        when (app.lifecycle) {
            // The multiple-connection flag changes only the button text. Both labels call the same
            // onDisconnect.
            ConnectedAppLifecycle.Connected -> VxbeTextButton(
                onClick = onDisconnect,
                content = {
                    Text(if (app.requiresMultipleConnectionRecovery) "Disconnect all" else "Disconnect")
                },
            )
            ConnectedAppLifecycle.Available, ConnectedAppLifecycle.NeedsAttention -> {
                // Apps whose availability is not Connectable get no button here, which leaves the
                // slot empty.
                if (app.availability == ConnectedAppAvailability.Connectable) {
                    VxbeButton(
                        onClick = { onConnect(app.id) },
                        content = {
                            Text(connectActionLabel(app))
                        },
                    )
                }
            }
            // In-progress states show a disabled button with a no-op click, so the slot keeps its
            // shape while it can't be pressed again.
            ConnectedAppLifecycle.Connecting -> VxbeButton(
                onClick = {},
                enabled = false,
                content = {
                    DesktopProgress(
                        contentDescription = "Connecting",
                        modifier = Modifier.size(16.dp),
                    )
                },
            )
            ConnectedAppLifecycle.WaitingForApproval -> VxbeButton(
                onClick = {},
                enabled = false,
                content = {
                    DesktopProgress(
                        contentDescription = "Waiting for approval",
                        modifier = Modifier.size(16.dp),
                    )
                },
            )
            ConnectedAppLifecycle.Checking -> VxbeButton(
                onClick = {},
                enabled = false,
                content = { Text("Checking") },
            )
            ConnectedAppLifecycle.Disconnecting -> VxbeTextButton(
                onClick = {},
                enabled = false,
                content = {
                    DesktopProgress(
                        contentDescription = "Disconnecting",
                        modifier = Modifier.size(16.dp),
                    )
                },
            )
            // Unavailable apps show no action at all.
            ConnectedAppLifecycle.Unavailable -> Unit
        }
    }

    /**
     * The order of checks matters. Disconnecting beats multiple-connection recovery, so a row
     * being removed says so even with several active connections. Recovery in turn beats every
     * other non-Available lifecycle. For Available apps, ConnectionRequirement.None gives "Ready",
     * and any other requirement falls through to the copy's Available label.
     */
    private fun appStatusLabel(app: ConnectedApp): String = when {
        app.lifecycle == ConnectedAppLifecycle.Disconnecting -> ConnectedAppsScreenCopy.lifecycleLabel(app.lifecycle)
        app.requiresMultipleConnectionRecovery -> ConnectedAppsScreenCopy.multipleConnectionsLabel(app.activeConnectionCount)
        app.lifecycle != ConnectedAppLifecycle.Available -> ConnectedAppsScreenCopy.lifecycleLabel(app.lifecycle)
        app.connectionRequirement == ConnectionRequirement.None -> "Ready"
        else -> ConnectedAppsScreenCopy.lifecycleLabel(ConnectedAppLifecycle.Available)
    }

    /**
     * NeedsAttention is checked first, so a failed app reads "Try again" even when it has no
     * connection requirement. An Available app with requirement None reads "Add to Buddy", and
     * every other connectable case reads "Connect".
     */
    private fun connectActionLabel(app: ConnectedApp): String = when {
        app.lifecycle == ConnectedAppLifecycle.NeedsAttention -> "Try again"
        app.connectionRequirement == ConnectionRequirement.None -> "Add to Buddy"
        else -> "Connect"
    }

    /**
     * The connected flag switches the background and the text colour together: bronze whisper with
     * bronze deep, or surfaceVariant with onSurfaceVariant.
     */
    @Composable
    private fun StatusPill(label: String, connected: Boolean) {
        Surface(
            shape = VxbeDesktopShapes.compactControl,
            color = if (connected) VxbeDesktopColors.bronzeWhisper else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
                color = if (connected) VxbeDesktopColors.bronzeDeep else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

}
