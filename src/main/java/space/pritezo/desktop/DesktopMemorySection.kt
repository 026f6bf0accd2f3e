/*
 * Groups the memory items, the screen state and their action callbacks into one value for the UI.
 */
package space.pritezo.desktop

import space.pritezo.app.data.MemoryScreenState
import space.pritezo.app.ui.model.MemoryItem

internal data class DesktopMemorySection(
    val items: List<MemoryItem>,
    val state: MemoryScreenState,
    val onRefresh: () -> Unit,
    val onDelete: (String) -> Unit,
    val onCorrect: (String, String) -> Unit,
    val onRemoveShorthand: (String) -> Unit,
)
