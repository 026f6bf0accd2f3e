/*
 * IOException carrying the HTTP status code of a rejected live handshake.
 */
package space.pritezo.desktop

import java.io.IOException

internal class DesktopLiveHandshakeRejected(
    val statusCode: Int,
) : IOException("live_handshake_rejected")
