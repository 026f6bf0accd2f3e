/*
 * Internal IllegalStateException that carries only one fixed message string.
 */
package space.pritezo.app.data

internal class AttachmentUploadOwnerMismatchException : IllegalStateException("attachment_upload_owner_mismatch")
