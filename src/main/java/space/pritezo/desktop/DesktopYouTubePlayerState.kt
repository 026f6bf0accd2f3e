/*
 * States the player exposes: Loading initially, then Ready or Unavailable.
 */
package space.pritezo.desktop

internal sealed interface DesktopYouTubePlayerState {
    data object Loading : DesktopYouTubePlayerState
    data object Ready : DesktopYouTubePlayerState
    data object Unavailable : DesktopYouTubePlayerState
}
