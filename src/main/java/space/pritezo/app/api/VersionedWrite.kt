package space.pritezo.app.api

internal const val IF_MATCH_HEADER: String = "If-Match"
internal const val HTTP_PRECONDITION_FAILED: Int = 412

/**
 * The settings revision used before the first save.
 */
internal const val SETTINGS_REVISION_BEFORE_FIRST_SAVE: String = "0"

/**
 * Allowed characters are printable ASCII from '!' to '~', so space is excluded.
 */
private const val ENTITY_TAG_CHAR_MIN: Int = '!'.code
private const val ENTITY_TAG_CHAR_MAX: Int = '~'.code

/**
 * Renders an entity-tag-safe opaque revision as a quoted `ETag` / `If-Match`
 * value. Throws [IllegalArgumentException] when the revision is empty or
 * contains characters that are not allowed in an entity tag.
 */
fun entityTagFor(revision: String): String {
    require(revision.isNotEmpty() && revision.all { it.isEntityTagChar() }) {
        "settings_revision_not_entity_tag_safe"
    }
    // For example, revision "0" renders as "\"0\"".
    return "\"$revision\""
}

/**
 * Quote and backslash are refused so the wrapped value stays one plain quoted string.
 */
private fun Char.isEntityTagChar(): Boolean =
    this.code in ENTITY_TAG_CHAR_MIN..ENTITY_TAG_CHAR_MAX &&
        this != '"' &&
        this != '\\'
