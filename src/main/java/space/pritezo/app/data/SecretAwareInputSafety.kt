package space.pritezo.app.data

import space.pritezo.app.api.SecretAwareIngressNoticeDto

/**
 * Finds passwords, tokens, keys and similar secrets in text a person typed and replaces each with a
 * numbered placeholder, so the secret itself is never shown, stored or sent as plain text. The
 * hidden values are handed back in order so they can be staged for secret custody.
 */
object SecretAwareInputSafety {
    /** One secret taken out of the text; ordinal matches the number in its placeholder. */
    data class HiddenValue(
        val ordinal: Int,
        val kind: String,
        val value: String,
    )

    /** The text with every secret replaced, how many were hidden, and the hidden values. */
    data class Projection(
        val userText: String,
        val hiddenValueCount: Int,
        val hiddenValues: List<HiddenValue> = emptyList(),
    ) {
        val safeText: String
            get() = userText
    }

    /** valueInGroup: only the first capturing group that matched is the secret, not the whole match. */
    private class SecretPattern(val kind: String, val regex: Regex, val valueInGroup: Boolean = false)

    // Checked in order; where two matches overlap the earlier pattern keeps it.
    private val secretPatterns = listOf(
        SecretPattern(
            "private_key",
            Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----"),
        ),
        SecretPattern(
            "password",
            Regex(
                "(?i)\\b(?:password|passwd|passcode|pwd|pin|secret|api[ _-]?key|access[ _-]?key|token)" +
                    // After "is" the value needs a digit or symbol, so "the password is wrong" stays.
                    "(?:\\s*[:=]\\s*[\"']?([^\\s\"']{4,})|\\s+is\\s+[\"']?((?=[^\\s\"']*[^A-Za-z\\s\"'])[^\\s\"']{4,}))",
            ),
            valueInGroup = true,
        ),
        SecretPattern("token", Regex("(?i)\\bbearer\\s+([A-Za-z0-9._~+/=-]{16,})"), valueInGroup = true),
        SecretPattern("token", Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}")),
        SecretPattern(
            "api_key",
            Regex(
                "\\b(?:sk|pk|rk)[-_](?:live|test|proj)?[-_]?[A-Za-z0-9_-]{16,}|\\bgh[pousr]_[A-Za-z0-9]{20,}|" +
                    "\\bgithub_pat_[A-Za-z0-9_]{20,}|\\bxox[abposr]-[A-Za-z0-9-]{10,}|\\bAKIA[0-9A-Z]{16}\\b|" +
                    "\\bAIza[0-9A-Za-z_-]{35}",
            ),
        ),
        // Long random-looking runs with digits and both letter cases; hex hashes and ids with
        // hyphens (such as UUIDs) are left alone.
        SecretPattern(
            "token",
            Regex("(?<![A-Za-z0-9_./+=-])(?=[A-Za-z0-9_+/=]*\\d)(?=[A-Za-z0-9_+/=]*[a-z])(?=[A-Za-z0-9_+/=]*[A-Z])[A-Za-z0-9_+/=]{32,}"),
        ),
    )

    /** The text with secrets replaced by placeholders. */
    fun project(text: String): String = projectWithNotice(text).safeText

    fun projectWithNotice(text: String): Projection {
        // Earlier patterns win where matches overlap; placeholders are numbered in text order.
        val found = mutableListOf<Pair<IntRange, String>>()
        secretPatterns.forEach { pattern ->
            pattern.regex.findAll(text).forEach { match ->
                val group = if (pattern.valueInGroup) match.groups.drop(1).firstOrNull { it != null } else match.groups[0]
                if (group != null && found.none { (range, _) -> range.first <= group.range.last && group.range.first <= range.last }) {
                    found += group.range to pattern.kind
                }
            }
        }
        found.sortBy { (range, _) -> range.first }
        val hidden = mutableListOf<HiddenValue>()
        val safe = StringBuilder()
        var next = 0
        found.forEach { (range, kind) ->
            val ordinal = hidden.size + 1
            hidden += HiddenValue(ordinal = ordinal, kind = kind, value = text.substring(range))
            safe.append(text, next, range.first).append("[hidden value ").append(ordinal).append(']')
            next = range.last + 1
        }
        safe.append(text, next, text.length)
        return Projection(userText = safe.toString(), hiddenValueCount = hidden.size, hiddenValues = hidden)
    }

    fun ingressNotice(projection: Projection): SecretAwareIngressNoticeDto? =
        ingressNotice(projection.hiddenValueCount, projection.hiddenValues.isNotEmpty())

    /**
     * Null when nothing was hidden. hadSanitizedFragments says whether the hidden values were
     * staged for secret custody, so the buddy can use them once.
     */
    fun ingressNotice(hiddenValueCount: Int, hadSanitizedFragments: Boolean): SecretAwareIngressNoticeDto? {
        if (hiddenValueCount <= 0) return null
        val subject = if (hiddenValueCount == 1) {
            "1 value that looks like a password, token, or secret was"
        } else {
            "$hiddenValueCount values that look like passwords, tokens, or secrets were"
        }
        val message = if (hadSanitizedFragments) {
            "$subject hidden from the chat. Buddy can use ${if (hiddenValueCount == 1) "it" else "them"} once for this request."
        } else {
            "$subject hidden from the chat and not sent."
        }
        return SecretAwareIngressNoticeDto(
            hiddenValueCount = hiddenValueCount,
            canUseOnce = hadSanitizedFragments,
            message = message,
        )
    }
}
