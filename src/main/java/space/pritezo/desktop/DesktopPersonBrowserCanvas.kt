/*
 * An AWT canvas that hosts the native browser. It tells the runtime when it gains its peer, when
 * it moves or resizes, and when it loses its peer. It also paints a centred placeholder message
 * itself.
 */
package space.pritezo.desktop

import java.awt.Canvas
import java.awt.EventQueue
import java.awt.Graphics

internal class DesktopPersonBrowserCanvas(
    private val runtime: DesktopPersonBrowserRuntime,
) : Canvas() {
    init {
        background = BROWSER_CANVAS_AWT_COLOR
        foreground = BROWSER_TEXT_AWT_COLOR
        isFocusable = true
    }

    override fun addNotify() {
        super.addNotify()
        // Attaching waits for a later event-queue turn and checks isDisplayable again, because the
        // canvas may be removed before that turn runs.
        EventQueue.invokeLater {
            if (isDisplayable) runtime.attachHost(this)
        }
    }

    override fun removeNotify() {
        // Detaching comes before super.removeNotify, so the runtime acts while the peer still
        // exists.
        runtime.detachHost(this)
        super.removeNotify()
    }

    override fun setBounds(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ) {
        super.setBounds(x, y, width, height)
        if (isDisplayable) runtime.updateHostBounds(this)
    }

    override fun paint(graphics: Graphics) {
        super.paint(graphics)
        val metrics = graphics.fontMetrics
        val text = "Opening this page…"
        val x = ((width - metrics.stringWidth(text)) / 2).coerceAtLeast(0)
        // With height 100, ascent 12 and descent 4, the baseline is 54, which centres the glyphs
        // vertically. The baseline never goes above the ascent.
        val y = ((height + metrics.ascent - metrics.descent) / 2).coerceAtLeast(metrics.ascent)
        graphics.drawString(text, x, y)
    }
}
