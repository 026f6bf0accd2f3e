/*
 * Thrown when an upload was canceled or superseded. Callers catch it and end quietly.
 */
package space.pritezo.app.data

internal class VisualAttachmentUploadCanceledException : RuntimeException()
