package space.pritezo.app.data

import kotlin.random.Random
import space.pritezo.app.api.dto.DocumentBlockDto
import space.pritezo.app.api.dto.EditableArtifactContentDto
import space.pritezo.app.api.dto.EditableArtifactDto
import space.pritezo.app.api.dto.EditableArtifactSummaryDto

/** Upper bounds for table editing: adding rows or columns stops at these limits. */
const val DOCUMENT_TABLE_MAX_ROWS: Int = 100
const val DOCUMENT_TABLE_MAX_COLUMNS: Int = 12

/** Hydrate an editor from a fetched artifact, remembering [revision] as its base revision. */
fun editableArtifactEditorFor(
    sessionId: String,
    artifact: EditableArtifactModel,
    revision: String,
): EditableArtifactEditorState =
    EditableArtifactEditorState(
        sessionId = sessionId,
        artifactId = artifact.artifactId,
        artifactFormat = artifact.artifactFormat,
        title = artifact.title,
        blocks = artifact.blocks,
        baseRevision = revision,
        loaded = artifact,
    )

/**
 * The title edit goes through editingSaveState like the block edits, so a Conflict is kept and any
 * other save state becomes Idle.
 */
fun EditableArtifactEditorState.withTitle(text: String): EditableArtifactEditorState =
    copy(title = text, save = editingSaveState())

/** Replace the full plain text of one block, preserving its kind and id. */
fun EditableArtifactEditorState.withBlockText(blockId: String, text: String): EditableArtifactEditorState {
    // Only the block with a matching id is rebuilt. An unknown id leaves the blocks as they were,
    // but the returned copy still recomputes the save state.
    val nextBlocks = blocks.map { block ->
        if (block.blockId != blockId) {
            block
        } else {
            when (block) {
                is DocumentBlockModel.Heading -> block.copy(text = text)
                is DocumentBlockModel.Paragraph -> block.copy(text = text)
                is DocumentBlockModel.Bullets -> block.copy(items = text.lines())
                is DocumentBlockModel.Numbered -> block.copy(items = text.lines())
                is DocumentBlockModel.Code -> block.copy(text = text)
                is DocumentBlockModel.Table -> block
            }
        }
    }
    return copy(blocks = nextBlocks, save = editingSaveState())
}

fun EditableArtifactEditorState.withCodeLanguage(blockId: String, language: String): EditableArtifactEditorState {
    val nextBlocks = blocks.map { block ->
        if (block.blockId == blockId && block is DocumentBlockModel.Code) {
            // A blank language such as "  " is stored as null rather than as whitespace. A
            // non-Code block that shares the id is left untouched.
            block.copy(language = language.ifBlank { null })
        } else {
            block
        }
    }
    return copy(blocks = nextBlocks, save = editingSaveState())
}

fun EditableArtifactEditorState.withTableCell(
    blockId: String,
    rowIndex: Int,
    columnIndex: Int,
    text: String,
): EditableArtifactEditorState {
    // An out-of-range row or column returns the rows unchanged. The column is checked against that
    // row's own size, so column 3 can be edited only in a row with at least four cells.
    return withTableRows(blockId) { rows ->
        val row = rows.getOrNull(rowIndex)
        if (row == null || columnIndex !in row.indices) {
            rows
        } else {
            // Both the outer list and the edited row are copied, so the lists held by the previous
            // state are not modified.
            rows.toMutableList().also { updatedRows ->
                updatedRows[rowIndex] = row.toMutableList().also { cells -> cells[columnIndex] = text }
            }
        }
    }
}

fun EditableArtifactEditorState.withTableRowAdded(blockId: String): EditableArtifactEditorState {
    return withTableRows(blockId) { rows ->
        val width = rows.firstOrNull()?.size ?: 0
        when {
            width == 0 -> rows
            rows.size >= DOCUMENT_TABLE_MAX_ROWS -> rows
            else -> rows + listOf(List(width) { "" })
        }
    }
}

fun EditableArtifactEditorState.withTableRowRemoved(blockId: String, rowIndex: Int): EditableArtifactEditorState {
    return withTableRows(blockId) { rows ->
        if (rows.size <= 1 || rowIndex !in rows.indices) {
            rows
        } else {
            rows.filterIndexed { index, _ -> index != rowIndex }
        }
    }
}

fun EditableArtifactEditorState.withTableColumnAdded(blockId: String): EditableArtifactEditorState {
    return withTableRows(blockId) { rows ->
        val width = rows.firstOrNull()?.size ?: 0
        when {
            width == 0 -> rows
            width >= DOCUMENT_TABLE_MAX_COLUMNS -> rows
            else -> rows.map { row -> row + "" }
        }
    }
}

fun EditableArtifactEditorState.withTableColumnRemoved(blockId: String, columnIndex: Int): EditableArtifactEditorState {
    return withTableRows(blockId) { rows ->
        val width = rows.firstOrNull()?.size ?: 0
        // At least one column is kept. The index is checked against the first row's width and then
        // removed from every row.
        if (width <= 1 || columnIndex !in 0 until width) {
            rows
        } else {
            rows.map { row -> row.filterIndexed { index, _ -> index != columnIndex } }
        }
    }
}

/** Append an empty block of [kind]. */
fun EditableArtifactEditorState.withNewBlock(kind: DocumentBlockKind, blockId: String): EditableArtifactEditorState {
    // The caller supplies blockId, for example from generatedEditableArtifactBlockId, and no
    // uniqueness check is made here. List blocks start with one empty item and tables with the 2x2
    // grid from emptyTableRows.
    val block = when (kind) {
        DocumentBlockKind.Heading -> DocumentBlockModel.Heading(blockId = blockId, text = "")
        DocumentBlockKind.Paragraph -> DocumentBlockModel.Paragraph(blockId = blockId, text = "")
        DocumentBlockKind.Bullets -> DocumentBlockModel.Bullets(blockId = blockId, items = listOf(""))
        DocumentBlockKind.Numbered -> DocumentBlockModel.Numbered(blockId = blockId, items = listOf(""))
        DocumentBlockKind.Code -> DocumentBlockModel.Code(blockId = blockId, language = null, text = "")
        DocumentBlockKind.Table -> DocumentBlockModel.Table(blockId = blockId, rows = emptyTableRows())
    }
    return copy(blocks = blocks + block, save = editingSaveState())
}

/** Remove a block. The document must keep at least one block, so the state cannot be emptied here. */
fun EditableArtifactEditorState.withoutBlock(blockId: String): EditableArtifactEditorState {
    // filterNot drops every block with this id, so blocks that share an id are removed together.
    val nextBlocks = blocks.filterNot { it.blockId == blockId }
    // If the removal would leave no blocks, the same state is returned and the save state is left
    // unchanged.
    return if (nextBlocks.isEmpty()) this else copy(blocks = nextBlocks, save = editingSaveState())
}

/** Move a block by [delta] positions (negative moves up). Out-of-range moves are no-ops. */
fun EditableArtifactEditorState.withBlockMoved(blockId: String, delta: Int): EditableArtifactEditorState {
    // For blocks [A, B, C], moving C by -1 gives from = 2 and to = 1; removeAt leaves [A, B] and
    // add(1, C) gives [A, C, B]. A delta of -3 gives to = -1, which is out of range, so the move
    // is a no-op.
    val from = blocks.indexOfFirst { it.blockId == blockId }
    if (from < 0) {
        return this
    }
    val to = from + delta
    // The target is checked against the indices of the original list. After removeAt the list is
    // one shorter, so add accepts exactly that same range.
    if (to !in blocks.indices) {
        return this
    }
    val moved = blocks.toMutableList()
    val block = moved.removeAt(from)
    moved.add(to, block)
    return copy(blocks = moved, save = editingSaveState())
}

/**
 * New tables are NEW_TABLE_ROWS by NEW_TABLE_COLUMNS, so 2x2, with every cell empty.
 */
private fun emptyTableRows(): List<List<String>> =
    List(NEW_TABLE_ROWS) { List(NEW_TABLE_COLUMNS) { "" } }

private const val NEW_TABLE_ROWS: Int = 2
private const val NEW_TABLE_COLUMNS: Int = 2

/**
 * Only a Table block with this id is transformed; a block of another kind with the same id is
 * skipped. The save state is recomputed even when the transform returns the rows unchanged.
 */
private fun EditableArtifactEditorState.withTableRows(
    blockId: String,
    transform: (List<List<String>>) -> List<List<String>>,
): EditableArtifactEditorState {
    val nextBlocks = blocks.map { block ->
        if (block.blockId == blockId && block is DocumentBlockModel.Table) {
            block.copy(rows = transform(block.rows))
        } else {
            block
        }
    }
    return copy(blocks = nextBlocks, save = editingSaveState())
}

/** A local edit keeps a pending conflict and otherwise resets the save state to idle. */
private fun EditableArtifactEditorState.editingSaveState(): EditableArtifactSaveState =
    if (save is EditableArtifactSaveState.Conflict) save else EditableArtifactSaveState.Idle

/** The plain-text view of a block's editable content, with one line per item or row. */
fun DocumentBlockModel.editText(): String =
    when (this) {
        is DocumentBlockModel.Heading -> text
        is DocumentBlockModel.Paragraph -> text
        is DocumentBlockModel.Bullets -> items.joinToString("\n")
        is DocumentBlockModel.Numbered -> items.joinToString("\n")
        is DocumentBlockModel.Code -> text
        is DocumentBlockModel.Table -> rows.joinToString("\n") { row -> row.joinToString(" | ") }
    }

/**
 * Maps each block subclass to its kind, matching case by case the when in withNewBlock.
 */
fun DocumentBlockModel.kind(): DocumentBlockKind =
    when (this) {
        is DocumentBlockModel.Heading -> DocumentBlockKind.Heading
        is DocumentBlockModel.Paragraph -> DocumentBlockKind.Paragraph
        is DocumentBlockModel.Bullets -> DocumentBlockKind.Bullets
        is DocumentBlockModel.Numbered -> DocumentBlockKind.Numbered
        is DocumentBlockModel.Code -> DocumentBlockKind.Code
        is DocumentBlockModel.Table -> DocumentBlockKind.Table
    }

/**
 * A fresh client-side block id: `b-` plus 8 lowercase alphanumerics. The [random] source
 * is injectable so tests are deterministic.
 */
fun generatedEditableArtifactBlockId(random: Random = Random.Default): String {
    // Each of the 8 characters is drawn uniformly from the 36-character alphabet, which gives 36^8
    // possible suffixes. Nothing checks the result against ids already in the document.
    val suffix = List(BLOCK_ID_RANDOM_CHARS) {
        BLOCK_ID_ALPHABET[random.nextInt(BLOCK_ID_ALPHABET.length)]
    }.joinToString("")
    return "b-$suffix"
}

private const val BLOCK_ID_ALPHABET: String = "abcdefghijklmnopqrstuvwxyz0123456789"

private const val BLOCK_ID_RANDOM_CHARS: Int = 8

/**
 * Decode boundary for a block: exactly one shape must be populated, otherwise the block
 * is refused, so every caller downstream can pattern-match over the sum type.
 */
fun DocumentBlockDto.toDomain(): DocumentBlockModel {
    // listOfNotNull counts the six shape fields. Zero or two populated fields raise
    // "document_block_invalid", and codeLanguage is not counted.
    val populated = listOfNotNull(heading, paragraph, bullets, numbered, code, table)
    if (populated.size != 1) {
        throw IllegalArgumentException("document_block_invalid")
    }
    return when {
        heading != null -> DocumentBlockModel.Heading(blockId = blockId, text = heading)
        paragraph != null -> DocumentBlockModel.Paragraph(blockId = blockId, text = paragraph)
        bullets != null -> DocumentBlockModel.Bullets(blockId = blockId, items = bullets)
        numbered != null -> DocumentBlockModel.Numbered(blockId = blockId, items = numbered)
        code != null -> DocumentBlockModel.Code(blockId = blockId, language = codeLanguage, text = code)
        else -> DocumentBlockModel.Table(blockId = blockId, rows = table ?: emptyList())
    }
}

/**
 * A block that fails to decode throws out of blocks.map, so one bad block fails the whole
 * artifact. An unrecognised lastEditedBy becomes null instead of failing, unlike an unknown
 * format.
 */
fun EditableArtifactDto.toDomain(): EditableArtifactModel =
    EditableArtifactModel(
        artifactId = artifactId,
        artifactFormat = editableArtifactFormat(artifactFormat),
        title = title,
        blocks = blocks.map(DocumentBlockDto::toDomain),
        lastEditedBy = when (lastEditedBy) {
            "person" -> EditableArtifactAuthor.Person
            "buddy" -> EditableArtifactAuthor.Buddy
            else -> null
        },
        updatedAt = updatedAt,
    )

/**
 * A blank or whitespace-only title becomes null, so callers see either a usable title or none.
 */
fun EditableArtifactSummaryDto.toDomain(): EditableArtifactSummaryModel =
    EditableArtifactSummaryModel(
        artifactId = artifactId,
        artifactFormat = editableArtifactFormat(artifactFormat),
        byteSize = byteSize,
        updatedAt = updatedAt,
        title = title?.takeIf { value -> value.isNotBlank() },
    )

/** The content body that saves this editor's current block state. */
fun EditableArtifactEditorState.toContentDto(): EditableArtifactContentDto =
    editableArtifactContentDto(artifactId, title, blocks)

/**
 * Domain → wire: builds the document-content body. Every emitted block carries exactly
 * one shape field.
 */
fun editableArtifactContentDto(
    artifactId: String,
    title: String,
    blocks: List<DocumentBlockModel>,
): EditableArtifactContentDto =
    EditableArtifactContentDto(
        artifactId = artifactId,
        artifactFormat = EditableArtifactFormat.DocumentBlockV1.wireValue,
        title = title,
        blocks = blocks.map { block ->
            when (block) {
                is DocumentBlockModel.Heading -> DocumentBlockDto(blockId = block.blockId, heading = block.text)
                is DocumentBlockModel.Paragraph -> DocumentBlockDto(blockId = block.blockId, paragraph = block.text)
                is DocumentBlockModel.Bullets -> DocumentBlockDto(blockId = block.blockId, bullets = block.items)
                is DocumentBlockModel.Numbered -> DocumentBlockDto(blockId = block.blockId, numbered = block.items)
                is DocumentBlockModel.Code -> DocumentBlockDto(
                    blockId = block.blockId,
                    code = block.text,
                    codeLanguage = block.language,
                )
                is DocumentBlockModel.Table -> DocumentBlockDto(blockId = block.blockId, table = block.rows)
            }
        },
    )

/**
 * singleOrNull throws "editable_artifact_format_invalid" both when no entry's wireValue matches
 * and when more than one does.
 */
private fun editableArtifactFormat(value: String): EditableArtifactFormat =
    EditableArtifactFormat.entries.singleOrNull { format -> format.wireValue == value }
        ?: throw IllegalArgumentException("editable_artifact_format_invalid")
