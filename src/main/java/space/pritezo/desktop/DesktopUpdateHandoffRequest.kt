package space.pritezo.desktop

import java.nio.file.Path

/** Identity and optional predecessor supplied by the shipped process restarter. */
internal data class DesktopUpdateHandoffRequest(
    val acknowledgmentPath: Path,
    val token: String,
    val previousExecutable: Path?,
)
