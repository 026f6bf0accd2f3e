/*
 * Shows the account's files as a list that can be paged, and opens each one either in the document
 * editor or in the saved-file preview. The experience owns the list state, which arrives as a
 * flow. The route tells the experience when the tab is visible, asks for a refresh when it first
 * appears, and calls back into it for "Show more" and "Refresh". The caller decides where an
 * opened file goes, through the two callbacks.
 */
package space.pritezo.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.AccountFileModel
import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.model.detailLabel
import space.pritezo.app.ui.model.toSavedItem
import space.pritezo.app.ui.state.AgentAccountFilesExperience

/**
 * The Files tab: every file kept for this account, newest first as the experience lists them.
 * Documents open in the editor; every other file opens in the saved-file preview.
 */
@Composable
internal fun DesktopAccountFilesRoute(
    experience: AgentAccountFilesExperience,
    onPreviewSavedItem: (SavedItem) -> Unit,
    onOpenEditableArtifact: (sessionId: String, artifactId: String) -> Unit,
    savedFileStatus: String?,
) {
    // Recomposes whenever the experience publishes new list state, whether from a refresh, a page
    // or an error.
    val state by experience.accountFiles.collectAsState()
    // The list refreshes on account events only while this tab is visible.
    DisposableEffect(experience) {
        // Visibility is set on entering composition and cleared on dispose; if the experience
        // instance changes, the old one is cleared before the new one is set.
        experience.setAccountFilesVisible(true)
        onDispose { experience.setAccountFilesVisible(false) }
    }
    // Runs once per experience instance on entering the tab, so each visit starts with a fresh
    // read.
    LaunchedEffect(experience) { experience.refreshAccountFiles() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight),
    ) {
        Text(text = "Files", style = MaterialTheme.typography.headlineMedium)
        Text(
            text = "Everything you and Buddy have kept, in one place.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        savedFileStatus?.let { DesktopStatusMessage(it, isError = false) }
        state.error?.let { DesktopStatusMessage(it, isError = true) }
        // While the list is empty, nothing read yet or a load in progress shows the loader, and
        // only a completed empty read shows the "no files" message. Any error is still shown above
        // it.
        if (state.files.isEmpty()) {
            if (state.loading || !state.loaded) {
                DesktopLoading("Loading your files…")
            } else {
                DesktopStatusMessage("No files yet. Files you and Buddy keep show up here.", isError = false)
            }
        }
        // Rows that are already loaded stay on screen during "Show more" or "Refresh".
        state.files.forEach { file ->
            DesktopAccountFileRow(
                file = file,
                onOpen = {
                    val artifactId = file.artifactId
                    val sessionId = file.artifactSessionId
                    if (artifactId != null && sessionId != null) {
                        // A file opens in the editor only when it has both an artifact id and an
                        // artifact session id; a file with just one of them goes to the preview.
                        onOpenEditableArtifact(sessionId, artifactId)
                    } else {
                        onPreviewSavedItem(file.toSavedItem())
                    }
                },
            )
        }
        // A non-null cursor means the server has more files; it is disabled during any load, so a
        // second page is not requested while one is in flight.
        if (state.nextCursor != null) {
            VxbeTextButton(onClick = experience::loadMoreAccountFiles, enabled = !state.loading) {
                Text("Show more")
            }
        }
        // Also disabled while loading, for the same reason as "Show more".
        VxbeTextButton(onClick = experience::refreshAccountFiles, enabled = !state.loading) {
            Text("Refresh")
        }
    }
}

/**
 * One clickable card per file, holding its title and detail line.
 */
@Composable
private fun DesktopAccountFileRow(
    file: AccountFileModel,
    onOpen: () -> Unit,
) {
    // The width is capped at 720dp so rows do not stretch across wide windows.
    Surface(
        onClick = onOpen,
        shape = VxbeDesktopShapes.workSurface,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            VxbeDesktopSpacing.hairline,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f),
        ),
        modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = VxbeDesktopSpacing.controlInset,
                vertical = VxbeDesktopSpacing.controlInset,
            ),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Long titles are cut to two lines.
            Text(text = file.title, style = VxbeDesktopType.interfaceAction, maxLines = 2)
            Text(
                text = file.detailLabel(),
                style = VxbeDesktopType.interfaceMeta,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
