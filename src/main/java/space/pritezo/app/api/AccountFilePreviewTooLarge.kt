/*
 * Exception raised with a file's metadata when its preview is too large; it has no message.
 */
package space.pritezo.app.api

class AccountFilePreviewTooLarge(
    val metadata: AccountFileMetadata,
) : Exception()
