package space.pritezo.desktop

import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.websocket.WebSocketException

import java.io.IOException

import javax.net.ssl.SSLHandshakeException

import space.pritezo.app.api.ApiError
import space.pritezo.app.data.LiveAgentProtocolAction
import space.pritezo.app.data.LiveSessionConnectionFailure
import space.pritezo.app.data.liveSessionHttpFailure

/**
 * The value is in milliseconds, so 1_000 is one second.
 */
private const val CONNECTION_CLOSE_TIMEOUT_MILLIS = 1_000L

/** 把协议动作映射为诊断事件名。 */
fun liveDiagnosticEventName(action: LiveAgentProtocolAction?): String =
    when (action) {
        // A null action is still logged, under an ignored-message name, instead of being dropped.
        // The when has no else branch, so each action kind needs its own name here.
        null -> "framework_protocol_message_ignored"
        is LiveAgentProtocolAction.StateRevisionChanged -> "state_revision_changed"
        is LiveAgentProtocolAction.RecoveryChanged -> "chat_recovery_changed"
        is LiveAgentProtocolAction.StreamResuming -> "stream_resuming"
        // StreamUnavailable is matched as a single object by equality, not with an is check.
        LiveAgentProtocolAction.StreamUnavailable -> "no_active_stream_to_resume"
        is LiveAgentProtocolAction.StreamReplayCaughtUp -> "stream_replay_complete"
        is LiveAgentProtocolAction.StreamTurnCompleted -> "stream_turn_complete"
        is LiveAgentProtocolAction.StreamProgress -> "stream_progress"
        is LiveAgentProtocolAction.StreamStepStarted -> "stream_step_started"
        is LiveAgentProtocolAction.StreamTextStarted -> "stream_text_started"
        is LiveAgentProtocolAction.StreamTextDelta -> "stream_text_delta"
        is LiveAgentProtocolAction.StreamTextFinished -> "stream_text_finished"
        is LiveAgentProtocolAction.StreamStepCalledTool -> "stream_step_called_tool"
        is LiveAgentProtocolAction.StreamPersonMessageSent -> "stream_person_message_sent"
        is LiveAgentProtocolAction.StreamStepFinished -> "stream_step_finished"
        // Invalidation is logged as the refresh it triggers, not as the action's own name.
        LiveAgentProtocolAction.SnapshotInvalidated -> "refresh_after_protocol_invalidation"
        is LiveAgentProtocolAction.UnrecognizedFrame -> "unrecognized_protocol_frame"
    }

/** 把连接异常归类为重连策略使用的失败类型。 */
fun desktopLiveConnectionFailure(error: Exception): LiveSessionConnectionFailure =
    when (error) {
        is DesktopLiveHandshakeRejected -> liveSessionHttpFailure(error.statusCode)
        is ResponseException -> liveSessionHttpFailure(error.response.status.value)
        is WebSocketException, is SSLHandshakeException -> LiveSessionConnectionFailure.Configuration
        is ApiError.NetworkFailure, is ApiError.TemporaryFailure -> LiveSessionConnectionFailure.Transport
        is IOException -> LiveSessionConnectionFailure.Transport
        else -> LiveSessionConnectionFailure.Unexpected
    }
