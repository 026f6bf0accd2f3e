/*
 * Maps a sign-in link response's state to an outcome; unknown states fall to Unavailable.
 */
@file:JvmName("McpSignInLinkOutcomeKt")

package space.pritezo.app.data

import space.pritezo.app.api.SessionMcpSignInLinkResponseDto

private const val HTTPS_PREFIX = "https://"

internal fun SessionMcpSignInLinkResponseDto.toMcpSignInLinkOutcome(): McpSignInLinkOutcome =
    when (state) {
        "expired" -> McpSignInLinkOutcome.Expired
        "ready" -> url?.takeIf { link -> link.startsWith(HTTPS_PREFIX, ignoreCase = true) && link.length > HTTPS_PREFIX.length }
            ?.let(McpSignInLinkOutcome::Ready) ?: McpSignInLinkOutcome.Unavailable
        "already_handled" -> McpSignInLinkOutcome.AlreadyHandled
        else -> McpSignInLinkOutcome.Unavailable
    }
