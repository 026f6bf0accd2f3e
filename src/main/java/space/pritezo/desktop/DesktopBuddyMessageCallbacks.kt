/*
 * Bundles the feedback, media, video, saved-item and web-link callbacks, the media loaders and
 * cache, and the link-preview setting into one value. Being a data class, two instances are equal
 * only when every field, including each lambda, is equal.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.media.ThreadMediaContentLoader
import space.pritezo.app.ui.media.ThreadMediaContentStreamLoader
import space.pritezo.app.ui.model.MessageFeedbackVerdict
import space.pritezo.app.ui.model.SavedItem

internal data class DesktopBuddyMessageCallbacks(
    val onFeedback: (String, MessageFeedbackVerdict) -> Unit,
    val threadMediaContentLoader: ThreadMediaContentLoader,
    val threadMediaContentStreamLoader: ThreadMediaContentStreamLoader,
    val threadMediaCache: DesktopThreadMediaCache,
    val onExpandImage: (DesktopExpandedThreadImage) -> Unit,
    val activeVideo: DesktopThreadVideoIdentity?,
    val onPlayVideo: (DesktopThreadVideoIdentity) -> Unit,
    val onCloseVideo: (DesktopThreadVideoIdentity) -> Unit,
    val onPreviewSavedItem: (SavedItem) -> Unit,
    val onOpenWebLink: (String) -> Unit,
    val autoLoadLinkPreviews: Boolean,
)
