package space.pritezo.desktop

import space.pritezo.app.data.DocumentBlockKind

/** Callbacks used by the desktop editable artifact panel. */
data class DesktopEditableArtifactPanelActions(
  val onClose: () -> Unit,
  val onEditTitle: (String) -> Unit,
  val onEditBlock: (String, String) -> Unit,
  val onAddBlock: (DocumentBlockKind) -> Unit,
  val onRemoveBlock: (String) -> Unit,
  val onMoveBlock: (String, Int) -> Unit,
  val onEditCodeLanguage: (String, String) -> Unit,
  val onEditTableCell: (String, Int, Int, String) -> Unit,
  val onAddTableRow: (String) -> Unit,
  val onRemoveTableRow: (String, Int) -> Unit,
  val onAddTableColumn: (String) -> Unit,
  val onRemoveTableColumn: (String, Int) -> Unit,
  val onSave: () -> Unit,
  val onAdoptLatest: () -> Unit,
  val onOverwriteLatest: () -> Unit,
  val onDelete: () -> Unit,
)
