package space.pritezo.app.ui.settings

import kotlin.text.CharCategory
import kotlin.text.Regex

/**
 * Parses a typed international phone number into E.164 form, or returns null.
 *
 * A trunk `0` is accepted only when it is written in parentheses immediately after the leading
 * `+country` prefix, such as `+2 (0)721…`, and is then dropped. Any other parenthesized zero is
 * rejected. No app region is assumed: the number must start with `+`.
 */
internal fun parseTypedInternationalPhone(input: String): String? {
    // Every check below runs on this folded text: full-width '＋' (U+FF0B) minus 0xFEE0 gives '+',
    // and format characters such as zero-width spaces vanish.
    val folded = buildString {
        for (character in input) when (character) {
            // Normalize the full-width forms produced by CJK IMEs without silently converting
            // arbitrary Unicode digits from other scripts.
            '\u3000' -> append(' ')
            in '\uFF01'..'\uFF5E' -> append((character.code - 0xFEE0).toChar())
            else -> if (character.category != CharCategory.FORMAT) append(character)
        }
    }.trim()
    // Anything else, including letters and digits from other scripts, rejects the input instead of
    // being stripped.
    val accepted = folded.all { it in "+0123456789 ().-" || it.isWhitespace() }
    if (!accepted) return null
    // Only a single leading `+` is allowed.
    if (!folded.startsWith('+') || folded.indexOf('+', startIndex = 1) >= 0) return null
    // Anchored at the start, so at most one trunk zero is removed: "+44 (0)20 1234" becomes "+44
    // 20 1234".
    val withoutTrunkZero = TRUNK_ZERO_AFTER_COUNTRY_CODE.replace(folded) { match ->
        "+${match.groupValues[1]} "
    }
    // Any other parenthesized zero is ambiguous, so fail closed rather than destroying part of
    // the number.
    if (ANY_PARENTHESIZED_ZERO.containsMatchIn(withoutTrunkZero)) return null
    val digits = withoutTrunkZero.drop(1).filter { it in '0'..'9' }
    val number = "+$digits"
    return number.takeIf(E164::matches)
}

/** A `+`, a non-zero leading digit and 8 to 15 digits in total. */
private val E164 = Regex("^\\+[1-9]\\d{7,14}$")

/** A `+country` prefix followed by a parenthesized trunk zero. */
private val TRUNK_ZERO_AFTER_COUNTRY_CODE = Regex("^\\+(\\d{1,3})\\s*\\(0\\)\\s*")
/**
 * Spaces inside the parentheses count too, so "( 0 )" is caught as well.
 */
private val ANY_PARENTHESIZED_ZERO = Regex("\\(\\s*0\\s*\\)")
