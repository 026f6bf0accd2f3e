/*
 * An AWT canvas that paints a centred loading label on a fixed background. It reports its attach,
 * detach and resize to the runtime under viewIdentity.
 */
package space.pritezo.desktop

import java.awt.Canvas
import java.awt.Color
import java.awt.EventQueue
import java.awt.Graphics

internal class DesktopLiveHandoffCanvas(
    private val runtime: DesktopLiveHandoffRuntime,
    private val viewIdentity: String,
    private val loadingLabel: String,
) : Canvas() {
    var allowsUserInteraction = false
        set(value) {
            field = value
            // Focus follows the interaction flag, so keyboard input goes to the canvas only while
            // interaction is allowed.
            isFocusable = value
        }

    init {
        background = Color(BROWSER_CANVAS_RED, BROWSER_CANVAS_GREEN, BROWSER_CANVAS_BLUE)
        foreground = Color(BROWSER_TEXT_RED, BROWSER_TEXT_GREEN, BROWSER_TEXT_BLUE)
        isFocusable = false
    }

    override fun addNotify() {
        super.addNotify()
        // Attaching waits for a later event-queue turn and is skipped if the canvas stopped being
        // displayable in the meantime.
        EventQueue.invokeLater {
            if (isDisplayable) {
                runtime.attachHost(this, viewIdentity)
            }
        }
    }

    override fun removeNotify() {
        // Detach is reported before super.removeNotify, while the native peer still exists.
        runtime.detachHost(this, viewIdentity)
        super.removeNotify()
    }

    override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
        super.setBounds(x, y, width, height)
        if (isDisplayable) {
            runtime.updateHostBounds(this, viewIdentity)
        }
    }

    override fun paint(graphics: Graphics) {
        super.paint(graphics)
        val metrics = graphics.fontMetrics
        val x = ((width - metrics.stringWidth(loadingLabel)) / 2).coerceAtLeast(0)
        // Vertically centres the baseline; for example, height 100, ascent 12 and descent 4 give
        // 54. It never goes above the ascent, so the text top stays inside.
        val y = ((height + metrics.ascent - metrics.descent) / 2).coerceAtLeast(metrics.ascent)
        graphics.color = foreground
        graphics.drawString(loadingLabel, x, y)
    }
}
