package space.pritezo.app.ui.state

import space.pritezo.app.ui.model.Receipt

/**
 * Receipts split between per-message lists keyed by message id and a standalone list.
 */
data class ConversationReceiptPlacement(
  /** Message id -> receipts placed with that message. */
  val byMessageId: Map<String, List<Receipt>>,
  /** Receipts not attached to any message. */
  val standalone: List<Receipt>,
)
