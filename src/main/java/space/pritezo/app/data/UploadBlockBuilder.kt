package space.pritezo.app.data

/**
 * Turns uploaded text lines into the most specific real blocks it can support:
 * Markdown-shaped lines become heading, paragraph, list, table, or code blocks;
 * unrecognized text is preserved as paragraph text. Every block gets an id
 * from [newBlockId].
 */
internal class UploadBlockBuilder(
    private val newBlockId: () -> String,
) {
    private val blocks = mutableListOf<DocumentBlockModel>()
    private val paragraph = mutableListOf<String>()
    private val bullets = mutableListOf<String>()
    private val numbered = mutableListOf<String>()
    private val tableRows = mutableListOf<List<String>>()
    private val codeLines = mutableListOf<String>()
    private var codeLanguage: String? = null
    private var insideCodeFence = false

    fun add(rawLine: String) {
        if (insideCodeFence) {
            // Inside a fence no line is classified; any line whose trimmed start begins with ```
            // closes it, and other lines keep leading indentation but lose trailing spaces.
            if (rawLine.trimStart().startsWith("```")) settleCode() else codeLines += rawLine.trimEnd()
            return
        }
        when (val line = classifyUploadLine(rawLine)) {
            // A blank line closes every open run, so two bullet lists separated by one blank line
            // become two Bullets blocks.
            UploadLine.Blank -> settleAll()
            is UploadLine.Heading -> {
                settleAll()
                blocks += DocumentBlockModel.Heading(newBlockId(), line.text)
            }
            is UploadLine.Bullet -> {
                settleExcept(bullets)
                bullets += line.text
            }
            is UploadLine.Numbered -> {
                settleExcept(numbered)
                numbered += line.text
            }
            is UploadLine.Fence -> {
                settleAll()
                insideCodeFence = true
                codeLanguage = line.language
            }
            is UploadLine.TableRow -> {
                settleExcept(tableRows)
                // GitHub tables put a separator row between the header and the
                // body; it carries no content of its own.
                if (line.cells.all { TABLE_ALIGNMENT_CELL.matches(it) }) return
                tableRows += line.cells
            }
            is UploadLine.Text -> {
                settleExcept(paragraph)
                paragraph += line.text
            }
        }
    }

    /** Closes any open fence/run and always returns at least one block. */
    fun build(): List<DocumentBlockModel> {
        // A fence never closed by the end of input still yields its Code block.
        if (insideCodeFence) settleCode()
        settleAll()
        // Empty or all-blank input yields exactly one empty Paragraph.
        if (blocks.isEmpty()) blocks += DocumentBlockModel.Paragraph(newBlockId(), "")
        return blocks.toList()
    }

    private fun settleAll() {
        settleParagraph()
        settleBullets()
        settleNumbered()
        settleTable()
    }

    // Settle every open run except the one the incoming line continues.
    // Settling is idempotent, so this is a no-op for runs already closed.
    private fun settleExcept(collecting: List<*>) {
        // Identity rather than equality: the lists can be equal by content, for example when all
        // are empty.
        if (collecting !== paragraph) settleParagraph()
        if (collecting !== bullets) settleBullets()
        if (collecting !== numbered) settleNumbered()
        if (collecting !== tableRows) settleTable()
    }

    private fun settleCode() {
        // An empty fence still produces a Code block, with empty text.
        blocks += DocumentBlockModel.Code(newBlockId(), codeLanguage, codeLines.joinToString("\n"))
        codeLines.clear()
        codeLanguage = null
        insideCodeFence = false
    }

    private fun settleTable() {
        if (tableRows.isEmpty()) return
        // Ragged input rows are squared up to the widest row, capped at 12
        // columns: short rows padded with empty cells, and any excess folded
        // into the final column so no content is dropped.
        val width = tableRows.maxOf { it.size }.coerceAtMost(DOCUMENT_TABLE_MAX_COLUMNS)
        val rectangular = tableRows.map { row ->
            when {
                // With width 12, a 14-cell row keeps its first 11 cells and joins cells 12 to 14
                // with " | " into the twelfth.
                row.size > width -> row.take(width - 1) + row.drop(width - 1).joinToString(" | ")
                row.size < width -> row + List(width - row.size) { "" }
                else -> row
            }
        }
        // Tables longer than 100 rows are split row-wise into consecutive
        // table blocks in document order.
        rectangular.chunked(DOCUMENT_TABLE_MAX_ROWS).forEach { chunk ->
            blocks += DocumentBlockModel.Table(newBlockId(), chunk)
        }
        tableRows.clear()
    }

    private fun settleParagraph() {
        if (paragraph.isEmpty()) return
        blocks += DocumentBlockModel.Paragraph(newBlockId(), paragraph.joinToString("\n"))
        paragraph.clear()
    }

    private fun settleBullets() {
        if (bullets.isEmpty()) return
        blocks += DocumentBlockModel.Bullets(newBlockId(), bullets.toList())
        bullets.clear()
    }

    private fun settleNumbered() {
        if (numbered.isEmpty()) return
        blocks += DocumentBlockModel.Numbered(newBlockId(), numbered.toList())
        numbered.clear()
    }
}
