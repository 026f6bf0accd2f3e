/*
 * Makes the playback-copy helper available through composition; readers get null unless an
 * ancestor provides one.
 */
@file:JvmName("DesktopVideoPlaybackCopiesKt")

package space.pritezo.desktop

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalDesktopVideoPlaybackCopies = staticCompositionLocalOf<DesktopVideoPlaybackCopies?> { null }
