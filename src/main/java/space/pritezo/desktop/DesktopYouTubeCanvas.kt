/*
 * AWT canvas that hosts the player's native view: it attaches the player once displayable, passes
 * every bounds change on, and detaches before its peer goes away.
 */
package space.pritezo.desktop

import java.awt.Canvas
import java.awt.EventQueue
import java.awt.Graphics

internal class DesktopYouTubeCanvas(
    private val player: DesktopYouTubePlayer,
) : Canvas() {
    override fun addNotify() {
        super.addNotify()
        // invokeLater runs the attach after the peer exists; the displayable check skips a canvas
        // removed in the meantime.
        EventQueue.invokeLater { if (isDisplayable) player.attachHost(this) }
    }

    override fun removeNotify() {
        // Detach comes before super.removeNotify, so the player lets go while the native peer
        // still exists.
        player.detachHost(this)
        super.removeNotify()
    }

    override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
        super.setBounds(x, y, width, height)
        if (isDisplayable) player.updateBounds(this)
    }

    override fun paint(graphics: Graphics) {
        super.paint(graphics)
        graphics.drawString("Loading shared media...", YOUTUBE_LOADING_LABEL_X, YOUTUBE_LOADING_LABEL_Y)
    }
}
