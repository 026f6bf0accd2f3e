package space.pritezo.app.ui.editableartifacts

import space.pritezo.app.data.DocumentBlockKind
import java.util.Locale

/**
 * Static copy for the document editor and its card in the conversation.
 */
internal object EditableArtifactScreenCopy {
    /** "Document" label for the document panel. */
    const val PANEL_LABEL: String = "Document"

    /** Fallback card name when neither the title nor the id gives one. */
    const val CARD_LABEL: String = "Shared draft in this conversation"

    /** Hint appended to the card's description. */
    const val CARD_OPEN_HINT: String = "Open to read or edit"

    const val EDITOR_CLOSE: String = "Close"

    /** Shown while a document opens. */
    const val EDITOR_OPENING: String = "Opening this document…"

    const val TITLE_PLACEHOLDER: String = "Untitled document"
    const val ADD_BLOCK: String = "Add"
    const val EDITOR_SAVE: String = "Save"
    const val EDITOR_SAVING: String = "Saving…"
    const val EDITOR_SAVED: String = "Saved"

    /** Shown when the latest version was written by Buddy. */
    const val EDITOR_EDITED_BY_BUDDY: String = "Buddy saved this last"

    /** Shown when the latest version was written by the person. */
    const val EDITOR_EDITED_BY_YOU: String = "You saved this last"

    const val BLOCK_HEADING: String = "Heading"
    const val BLOCK_PARAGRAPH: String = "Paragraph"
    const val BLOCK_BULLETS: String = "Bullet list"
    const val BLOCK_NUMBERED: String = "Numbered list"
    const val BLOCK_CODE: String = "Code block"
    const val BLOCK_TABLE: String = "Table"

    /** Labels for adding each block kind. */
    const val ADD_HEADING: String = "Add heading"
    const val ADD_PARAGRAPH: String = "Add paragraph"
    const val ADD_BULLETS: String = "Add bullet list"
    const val ADD_NUMBERED: String = "Add numbered list"
    const val ADD_CODE: String = "Add code block"
    const val ADD_TABLE: String = "Add table"

    const val REMOVE_BLOCK: String = "Remove"
    const val MOVE_UP: String = "Move up"
    const val MOVE_DOWN: String = "Move down"

    /** Placeholder for the code block's language field. */
    const val CODE_LANGUAGE_PLACEHOLDER: String = "Language"

    /** Spoken name for the code language field. */
    const val CODE_LANGUAGE_FIELD: String = "Code language"

    const val TABLE_ADD_ROW: String = "Add row"
    const val TABLE_ADD_COLUMN: String = "Add column"

    /** Stale-edit notice. */
    const val CONFLICT_TITLE: String = "This document changed while you were editing"

    /**
     * The two choices this text offers match CONFLICT_LOAD_LATEST and CONFLICT_SAVE_MINE. Keep the
     * three strings in step.
     */
    const val CONFLICT_BODY: String =
        "Buddy saved a newer version. Load it to see those changes, or save yours to replace it."

    const val CONFLICT_LOAD_LATEST: String = "Load the newer version"
    const val CONFLICT_SAVE_MINE: String = "Save mine anyway"

    const val OPEN_FAILED: String = "That document couldn't open. Try again in a moment."
    const val OPEN_FAILED_OFFLINE: String = "You're offline, so this can't open right now."
    const val SAVE_NEEDS_TITLE: String = "Give the document a title before saving."

    const val UPLOAD_LABEL: String = "Upload a document"

    const val UPLOAD_FAILED_READ: String =
        "That file couldn't be read. Plain text or Markdown works best."

    const val UPLOAD_FAILED_TOO_BIG: String =
        "That file is too big for a shared draft. Documents hold a couple of megabytes. " +
            "Splitting it or exporting a plainer version would work."

    /**
     * The save and delete failure texts tell the person their edits or document are still there.
     */
    const val SAVE_FAILED: String =
        "That save didn't go through. Your edits are still here. Try again in a moment."

    const val SAVE_FAILED_OFFLINE: String =
        "You're offline, so that save didn't go through. Your edits are still here."

    const val DELETE_DOCUMENT: String = "Delete document"

    /** Confirmation copy before deleting a document. */
    const val DELETE_CONFIRM: String =
        "Delete this document? Buddy won't be able to open it either."

    const val DELETE_CONFIRM_YES: String = "Delete"
    const val DELETE_CONFIRM_KEEP: String = "Keep"

    const val DELETE_FAILED: String =
        "That delete didn't go through. The document is still here. Try again in a moment."

    const val DELETE_FAILED_OFFLINE: String =
        "You're offline, so that delete didn't go through. The document is still here."

    /**
     * Derives a display name for the card from the title, falling back to a titled id, and then
     * to [CARD_LABEL].
     */
    fun cardTitle(
        artifactId: String,
        title: String? = null,
    ): String {
        // A whitespace-only title counts as no title, so it falls through to the id.
        val explicit = title?.takeIf { it.isNotBlank() }
        if (explicit != null) return explicit
        // Hyphen-separated id parts become capitalised words, so "draft-plan--v2" gives "Draft
        // Plan V2". Empty parts from doubled, leading or trailing hyphens are dropped. Locale.ROOT
        // keeps the capitalisation the same whatever the device locale.
        val derived = artifactId.split("-").filter { it.isNotBlank() }.joinToString(" ") { part ->
            part.replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
        // An empty id, or one made only of hyphens or spaces, derives nothing, so the generic
        // label is used.
        return derived.ifBlank { CARD_LABEL }
    }

    /** Summary of the card: its title followed by the open hint. */
    fun cardDescription(
        artifactId: String,
        title: String? = null,
    ): String = "${cardTitle(artifactId, title)}. $CARD_OPEN_HINT"

    /** Human label for a block kind. */
    fun blockLabel(kind: DocumentBlockKind): String = when (kind) {
        DocumentBlockKind.Heading -> BLOCK_HEADING
        DocumentBlockKind.Paragraph -> BLOCK_PARAGRAPH
        DocumentBlockKind.Bullets -> BLOCK_BULLETS
        DocumentBlockKind.Numbered -> BLOCK_NUMBERED
        DocumentBlockKind.Code -> BLOCK_CODE
        DocumentBlockKind.Table -> BLOCK_TABLE
    }

    /**
     * The label is lowercased to sit mid-sentence, for example "Remove this bullet list".
     * Locale.ROOT gives the same casing on every device.
     */
    fun removeBlockDescription(kind: DocumentBlockKind): String =
        "Remove this ${blockLabel(kind).lowercase(Locale.ROOT)}"

    /**
     * Uses the same lowercased block label as the remove description, for example "Move up: code
     * block".
     */
    fun moveBlockUpDescription(kind: DocumentBlockKind): String =
        "Move up: ${blockLabel(kind).lowercase(Locale.ROOT)}"

    fun moveBlockDownDescription(kind: DocumentBlockKind): String =
        "Move down: ${blockLabel(kind).lowercase(Locale.ROOT)}"

    /** Spoken label for a table cell, 1-based for a person rather than an index. */
    fun tableCellDescription(
        rowIndex: Int,
        columnIndex: Int,
    ): String = "Row ${rowIndex + 1}, column ${columnIndex + 1}"

    /**
     * Indexes are zero-based, so row index 0 reads "Remove row 1".
     */
    fun removeTableRowDescription(rowIndex: Int): String = "Remove row ${rowIndex + 1}"

    fun removeTableColumnDescription(columnIndex: Int): String =
        "Remove column ${columnIndex + 1}"
}
