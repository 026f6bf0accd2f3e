package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path

object DesktopDeepLinkForwarderScript {
    /**
     * The paths are baked in as JScript string literals, so the script has to be regenerated
     * whenever either path changes.
     */
    fun content(channelFile: Path, launcherRecordFile: Path): String {
        val channelPath = jsStringLiteral(channelFile.toString())
        val launcherPath = jsStringLiteral(launcherRecordFile.toString())
        return """
            var deepLinkUrl = WScript.Arguments.length > 0 ? WScript.Arguments(0) : "";
            deepLinkUrl = deepLinkUrl.replace(/"/g, "");
            if (deepLinkUrl.substring(0, 7).toLowerCase() !== "vxbe://") {
                WScript.Quit(0);
            }

            var fileSystem = new ActiveXObject("Scripting.FileSystemObject");
            function readValues(path, format) {
                var values = {};
                if (!fileSystem.FileExists(path)) {
                    return values;
                }
                var stream = fileSystem.OpenTextFile(path, 1, false, format);
                while (!stream.AtEndOfStream) {
                    var line = stream.ReadLine();
                    var separator = line.indexOf("=");
                    if (separator > 0) {
                        values[line.substring(0, separator)] = line.substring(separator + 1);
                    }
                }
                stream.Close();
                return values;
            }

            var channel = readValues($channelPath, 0);
            var forwarded = false;
            if (channel.port && channel.token) {
                try {
                    var request = new ActiveXObject("WinHttp.WinHttpRequest.5.1");
                    request.SetTimeouts(400, 400, 750, 750);
                    request.open("POST", "http://127.0.0.1:" + channel.port + "/deeplink", false);
                    request.setRequestHeader("X-Vxbe-Deeplink-Token", channel.token);
                    request.send(deepLinkUrl);
                    forwarded = request.status === 204;
                } catch (error) {
                    forwarded = false;
                }
            }

            if (!forwarded) {
                var launcher = readValues($launcherPath, -1);
                if (launcher.executable && fileSystem.FileExists(launcher.executable)) {
                    new ActiveXObject("WScript.Shell")
                        .Run("\"" + launcher.executable + "\" \"" + deepLinkUrl + "\"", 1, false);
                }
            }
            """.trimIndent() + "\n"
    }

    /**
     * Returns true only when the file was actually written. A missing or unreadable file counts as
     * different content.
     */
    fun ensureWritten(scriptFile: Path, channelFile: Path, launcherRecordFile: Path): Boolean {
        val desiredContent = content(channelFile, launcherRecordFile)
        val currentContent = runCatching { Files.readString(scriptFile) }.getOrNull()
        if (currentContent == desiredContent) {
            return false
        }

        // parent is null for a bare file name, in which case there is no directory to create.
        scriptFile.parent?.let { Files.createDirectories(it) }
        Files.writeString(scriptFile, desiredContent)
        return true
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again; C:\a"b becomes "C:\\a\"b".
     */
    private fun jsStringLiteral(value: String): String {
        return "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
    }
}
