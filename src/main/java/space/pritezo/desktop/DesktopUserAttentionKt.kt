/*
 * Asks the OS taskbar to flag a window for the user, but only when that window lacks focus and the
 * platform supports the feature.
 */
package space.pritezo.desktop

import java.awt.Taskbar
import java.awt.Window

internal object DesktopUserAttention {
    fun requestOffScreenAttention(window: Window) {
        if (window.isFocused || !Taskbar.isTaskbarSupported()) return
        // Any exception from the taskbar calls is swallowed, so the request is best effort.
        runCatching {
            val taskbar = Taskbar.getTaskbar()
            if (taskbar.isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)) {
                taskbar.requestWindowUserAttention(window)
            }
        }
    }
}
