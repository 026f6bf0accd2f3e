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

    private class SecretPattern(val kind: String, val regex: Regex, val valueGroup: Int = 0)

    // Checked in order; a later pattern never looks inside a placeholder an earlier one wrote.
    private val secretPatterns = listOf(
        SecretPattern(
            "private_key",
            Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----"),
        ),
        SecretPattern(
            "password",
            Regex(
                "(?i)\\b(?:password|passwd|passcode|pwd|pin|secret|api[ _-]?key|access[ _-]?key|token)" +
                    "\\s*(?:is|[:=])\\s*[\"']?([^\\s\"']{4,})",
            ),
            valueGroup = 1,
        ),
        SecretPattern("token", Regex("(?i)\\bbearer\\s+([A-Za-z0-9._~+/=-]{16,})"), valueGroup = 1),
        SecretPattern("token", Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}")),
        SecretPattern(
            "api_key",
            Regex(
                "\\b(?:sk|pk|rk)[-_](?:live|test|proj)?[-_]?[A-Za-z0-9_-]{16,}|\\bgh[pousr]_[A-Za-z0-9]{20,}|" +
                    "\\bgithub_pat_[A-Za-z0-9_]{20,}|\\bxox[abposr]-[A-Za-z0-9-]{10,}|\\bAKIA[0-9A-Z]{16}\\b|" +
                    "\\bAIza[0-9A-Za-z_-]{35}",
            ),
        ),
        SecretPattern("token", Regex("(?<![A-Za-z0-9_./+-])(?=[A-Za-z0-9_+/=-]*\\d)(?=[A-Za-z0-9_+/=-]*[A-Za-z])[A-Za-z0-9_+/=-]{32,}")),
    )

    private val placeholder = Regex("\\[hidden value \\d+]")

    /** The text with secrets replaced by placeholders. */
    fun project(text: String): String = projectWithNotice(text).safeText

    fun projectWithNotice(text: String): Projection {
        val hidden = mutableListOf<HiddenValue>()
        var safe = text
        secretPatterns.forEach { pattern ->
            safe = pattern.regex.replace(safe) { match ->
                val group = match.groups[pattern.valueGroup] ?: return@replace match.value
                if (placeholder.containsMatchIn(group.value)) return@replace match.value
                val ordinal = hidden.size + 1
                hidden += HiddenValue(ordinal = ordinal, kind = pattern.kind, value = group.value)
                val start = group.range.first - match.range.first
                val end = group.range.last + 1 - match.range.first
                match.value.substring(0, start) + "[hidden value $ordinal]" + match.value.substring(end)
            }
        }
        return Projection(userText = safe, hiddenValueCount = hidden.size, hiddenValues = hidden)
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
            "$subject hidden from the chat. Buddy can use it once for this request."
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
