/*
 * Pairs a progress text line with a flag that defaults to false.
 */
package space.pritezo.app.ui.state

internal data class LiveProgressPresentation(
  val line: String,
  val waitingForFirstUpdate: Boolean = false,
)
