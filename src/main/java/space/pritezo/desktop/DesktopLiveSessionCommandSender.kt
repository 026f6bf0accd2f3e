package space.pritezo.desktop

import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import space.pritezo.app.data.streamResumeRequestFrame

/**
 * Sends desktop protocol commands over an already-open WebSocket session.
 *
 * @property session Active Ktor WebSocket session receiving command frames.
 * @property liveSession Owner whose repository emits live protocol commands.
 * @property sessionId Session whose protocol commands are forwarded.
 */
internal class DesktopLiveSessionCommandSender(
    private val session: DefaultWebSocketSession,
    private val liveSession: DesktopLiveSession,
    private val sessionId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Ask the server to resume active streams before forwarding commands.
        session.send(Frame.Text(streamResumeRequestFrame()))
        // Commands go out one at a time, in emission order, after the resume frame. A failed send
        // ends the collection and propagates out of this call.
        liveSession.repository.liveProtocolCommands(sessionId).collect { command ->
            session.send(Frame.Text(command))
        }
    }
}
