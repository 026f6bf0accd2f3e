/*
 * Runs one attachment preparation for a session and records the outcome in that session's composer
 * state, also telling the HEVC send resumption whether preparation succeeded or failed.
 */
package space.pritezo.desktop

import java.util.concurrent.CancellationException

/**
 * Prepares one attachment and files it under its conversation, or reports the failure there.
 */
internal suspend fun completeAttachmentPreparation(
    renderer: VxbeDesktopAppRenderer,
    source: DesktopAttachmentTransfer,
    accountId: String,
    sessionId: String,
    composerAttachmentStore: DesktopComposerAttachmentStore,
    hevcSendResumption: DesktopHevcSendResumption,
    request: DesktopAttachmentPreparationRequest
) {
    run {
        try {
            val attachment = renderer.attachmentIntake.prepare(source, accountId, sessionId)
            // Appends the new attachment, so earlier pending attachments in the session stay in
            // place.
            composerAttachmentStore.update(sessionId) { state ->
                state.copy(pendingAttachments = state.pendingAttachments + attachment)
            }
            hevcSendResumption.onPreparationSucceeded()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            hevcSendResumption.onPreparationFailed(request, exception)
            VxbeDesktopAppRenderer.reportAttachmentFailure(
                composerAttachmentStore,
                renderer,
                exception,
                sessionId
            )
        } finally {
            // Runs on success, failure and cancellation, so the session's busy flag is always
            // cleared.
            composerAttachmentStore.update(sessionId) { state -> state.copy(attachmentBusy = false) }
        }
    }
}
