/*
 * Connection counts with derived labels for the conversation chrome. Both labels report idle with
 * no expected threads, up to date when the counts are equal, and catching up otherwise; lastIssue
 * affects neither.
 */
package space.pritezo.desktop

import space.pritezo.app.data.LiveSessionConnectionFailure

data class DesktopLiveStatus(
    val expectedThreadCount: Int = 0,
    val connectedThreadCount: Int = 0,
    val lastIssue: LiveSessionConnectionFailure? = null,
) {
    val label: String
        get() = when {
            expectedThreadCount == 0 -> "Ready when you are"
            // Equality only; e.g. 2 of 3 gives Catching up.
            connectedThreadCount == expectedThreadCount -> "Up to date"
            else -> "Catching up"
        }

    val relationshipLabel: String
        get() = when {
            expectedThreadCount == 0 -> "Ready when you are"
            connectedThreadCount == expectedThreadCount ->
                "Up to date across your devices"
            else -> "Catching up across your devices"
        }
}
