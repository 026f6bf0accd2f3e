/*
 * Three ids naming one thread video; data-class equality compares all three.
 */
package space.pritezo.desktop

internal data class DesktopThreadVideoIdentity(
    val accountId: String,
    val sessionId: String,
    val attachmentId: String,
)
