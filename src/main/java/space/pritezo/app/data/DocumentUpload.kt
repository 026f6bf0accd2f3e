package space.pritezo.app.data

/**
 * Turns a person's `.txt` / `.md` upload into a suggested document identity and flat blocks. Upload
 * parsing stays deliberately conservative: blank-line paragraphs, ATX headings, common list lines,
 * simple Markdown tables, and fenced code blocks are structured; anything else remains source-preserving
 * paragraph text.
 */

// Maximum length of an upload-derived suggested ID; longer slugs are truncated.
private const val MAX_DOCUMENT_ID_LENGTH = 64

// CommonMark caps ATX headings at six hashes; a seventh stays body text (no guesswork).
private const val MAX_HEADING_DEPTH = 6

// Opening/closing Markdown fence marker.
private const val CODE_FENCE = "```"

// Length of a `- `, `* `, `. ` or `) ` list marker.
private const val LIST_MARKER_LENGTH = 2

/**
 * Matches a separator cell such as `---`, `:--` or `:-:`. A row made only of these is dropped, and
 * an empty cell never matches.
 */
internal val TABLE_ALIGNMENT_CELL = Regex("^:?-+:?$")

/**
 * A deterministic suggested ID for upload forms: lowercase ASCII `a-z0-9-`, collapsed hyphens,
 * no leading/trailing hyphens, falling back to "document".
 */
fun documentIdForUpload(fileName: String): String {
    val stem = fileNameWithoutExtension(fileName).lowercase()
    // Any character outside a-z0-9, including non-ASCII letters left by lowercase(), becomes a
    // hyphen. Example: "My Notes_v2.md" → "my-notes-v2". The trimEnd runs after take(64) because
    // the cut can land just after a hyphen.
    val slug = stem.map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
        .joinToString("")
        .split('-').filter { it.isNotEmpty() }.joinToString("-")
        .take(MAX_DOCUMENT_ID_LENGTH)
        .trimEnd('-')
    // Reached when the stem has no ASCII letter or digit, e.g. "日本.txt".
    return slug.ifEmpty { "document" }
}

/** The file name minus the extension, as the suggested display title. */
fun documentTitleForUpload(fileName: String): String =
    fileNameWithoutExtension(fileName).trim().ifEmpty { fileName.trim() }

/**
 * Parses upload text into model blocks. [newBlockId] mints one id per emitted block; injected so callers
 * (and tests) control identity. See the file doc for the recognized Markdown subset.
 */
fun parseUploadedDocumentBlocks(text: String, newBlockId: () -> String): List<DocumentBlockModel> {
    val builder = UploadBlockBuilder(newBlockId)
    for (line in text.lines()) builder.add(line)
    return builder.build()
}

/** Classifies one raw upload line. Internal so tests pin the recognized-subset rules directly. */
internal fun classifyUploadLine(rawLine: String): UploadLine {
    val line = rawLine.trimEnd()
    if (line.isBlank()) return UploadLine.Blank
    val stripped = line.trimStart()
    // Check order matters. A fence wins over everything, and a bullet wins over a pipe row, so "-
    // | a" is a list item.
    if (stripped.startsWith(CODE_FENCE)) {
        return UploadLine.Fence(fenceLanguage(stripped))
    }
    headingText(stripped)?.let { return UploadLine.Heading(it) }
    bulletText(stripped)?.let { return UploadLine.Bullet(it) }
    numberedText(stripped)?.let { return UploadLine.Numbered(it) }
    tableCells(stripped)?.let { return UploadLine.TableRow(it) }
    // Returns the untrimmed-start line, so indentation survives into paragraph text.
    return UploadLine.Text(line)
}

/** The file name minus any directory and extension ("notes.txt" → "notes", "a/b/r.md" → "r"). */
private fun fileNameWithoutExtension(fileName: String): String {
    // Both '/' and '\' count as separators, so Windows-style paths work too.
    val base = fileName.substringAfterLast('/').substringAfterLast('\\')
    // With no dot, the whole name is returned. If the stem is empty (".env"), the full base is
    // kept.
    return base.substringBeforeLast('.', base).ifEmpty { base }
}

/**
 * The heading text for ATX heading lines ("# Title" … "###### Sub"), or null. A space must follow
 * the hashes and at most [MAX_HEADING_DEPTH] of them are allowed — a seventh `#` falls
 * through (returns null) so the line stays body text rather than being half-promoted.
 */
private fun headingText(line: String): String? {
    val depth = line.takeWhile { it == '#' }.length
    if (depth == 0 || depth > MAX_HEADING_DEPTH) return null
    val rest = line.drop(depth)
    // "#Title" and a bare "#" are not headings and stay text.
    if (!rest.startsWith(' ')) return null
    return rest.trim().ifEmpty { null }
}

/** The text of a `- `/`* `-marked bullet line, or null. */
private fun bulletText(line: String): String? =
    if (line.startsWith("- ") || line.startsWith("* ")) {
        line.drop(LIST_MARKER_LENGTH).trim()
    } else {
        null
    }

/** The text of a `1.`/`1)` numbered line, or null. */
private fun numberedText(line: String): String? {
    // The digit run may have any length, so "2024. text" becomes a numbered item. The number
    // itself is discarded.
    val digits = line.takeWhile { it in '0'..'9' }
    if (digits.isEmpty()) return null
    val rest = line.drop(digits.length)
    if (!rest.startsWith(". ") && !rest.startsWith(") ")) return null
    return rest.drop(LIST_MARKER_LENGTH).trim()
}

/** The opening fence's language (first token, bounded), or null for a bare fence. */
private fun fenceLanguage(line: String): String? {
    // Only the first token is kept, capped at 40 characters. Example: "```kotlin title" →
    // "kotlin".
    val after = line.removePrefix(CODE_FENCE).trim().split(' ').first().take(40)
    return after.ifEmpty { null }
}

/** Cells of a simple `|`-delimited row, or null when the line is not a pipe row. */
private fun tableCells(line: String): List<String>? {
    if (!line.startsWith("|")) return null
    // The trailing pipe is optional. Example: "| a | b |" and "|a|b" both yield ["a", "b"].
    val body = line.removePrefix("|").removeSuffix("|")
    return body.split('|').map(String::trim).ifEmpty { null }
}
