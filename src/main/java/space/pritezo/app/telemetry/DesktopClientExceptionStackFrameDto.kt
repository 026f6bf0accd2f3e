/*
 * Serializable stack frame whose fileName, lineNumber and inApp fields are written under the keys
 * filename, lineno and in_app.
 */
package space.pritezo.app.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DesktopClientExceptionStackFrameDto(
    val function: String,
    @SerialName("filename") val fileName: String? = null,
    @SerialName("lineno") val lineNumber: Int? = null,
    @SerialName("in_app") val inApp: Boolean,
)
