package space.pritezo.desktop

/**
 * Remembers a send that failed for lack of an HEVC decoder, so it can be resumed when the window
 * regains focus. The store page is opened at most once per request.
 */
internal class DesktopHevcSendResumption(
    private val openStore: () -> Boolean = ::openDesktopHevcExtensionStorePage,
) {
    private var pending: DesktopAttachmentPreparationRequest? = null
    private var storeOpenedFor: DesktopAttachmentPreparationRequest? = null

    /** A new prepare starts: forget the hand-off unless the store was already opened for this request. */
    @Synchronized
    fun onPreparationStarted(request: DesktopAttachmentPreparationRequest) {
        // Requests are compared with equals. Restarting the request the store was opened for keeps
        // both fields, so focus can still resume it.
        if (storeOpenedFor != request) {
            pending = null
            storeOpenedFor = null
        }
    }

    /**
     * Records a failure. Only a missing HEVC decoder opens the Microsoft Store page and waits for
     * focus to resume the send; any other failure just clears the pending request.
     */
    @Synchronized
    fun onPreparationFailed(
        request: DesktopAttachmentPreparationRequest,
        error: Exception,
    ) {
        val isHevc =
            (error as? DesktopAttachmentPreparationException)?.failure ==
                DesktopAttachmentPreparationFailure.VideoNeedsHevcDecoder
        if (!isHevc) {
            pending = null
            return
        }
        pending = request
        // Repeated HEVC failures of one request open the store only once. The result of openStore
        // is ignored.
        if (storeOpenedFor != request) {
            storeOpenedFor = request
            openStore()
        }
    }

    @Synchronized
    fun onPreparationSucceeded() {
        pending = null
        storeOpenedFor = null
    }

    /**
     * Returns and clears the pending request, if any.
     */
    @Synchronized
    fun takeOnWindowFocus(): DesktopAttachmentPreparationRequest? {
        // Cleared before returning, so one focus event resumes a send at most once.
        val pending = pending
        this.pending = null
        return pending
    }
}
